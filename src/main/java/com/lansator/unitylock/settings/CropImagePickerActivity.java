/*
 * Shows every image in the external MediaStore as a grid of thumbnails and returns the chosen
 * image's content Uri as the result data. onCreate fits the grid to 200-pixel columns and builds
 * MediaImageAdapter, which queries all image ids once in its constructor. With no images it shows
 * a toast and finishes. Tapping a cell sets RESULT_OK with that cell's Uri and finishes.
 */
package com.lansator.unitylock.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lansator.unitylock.R;

import java.util.ArrayList;
import java.util.Locale;

public class CropImagePickerActivity extends Activity {

	private GridView gridView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// change language preference
		SharedPreferences pref = AppConfig.getPrefs(getApplicationContext());
		boolean englishForced = pref.getBoolean("change_to_english", false);
		if (englishForced) {
			Locale locale = Locale.ENGLISH;
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
		
		setContentView(R.layout.cropimage_picker);
		// コンポーネント参照の取得
		gridView  = (GridView)findViewById(R.id.cropPicerGridView);
		// 列数を決定(200は画像の横幅に合わせること)
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		// Integer division already truncates, so floor has no effect. For example, a 720 px wide
		// display gives 3 columns.
		int numCol = (int) Math.floor(windowManager.getDefaultDisplay().getWidth()/200);
		gridView.setNumColumns(numCol);
		// アダプタの生成
		final MediaImageAdapter adapter = new MediaImageAdapter(this);
		// finish() does not end onCreate, so the rest of the setup still runs on the empty
		// adapter.
		if(adapter.getCount()==0) {
			Toast.makeText(this, "There are no photos in external media.", Toast.LENGTH_SHORT).show();		
			finish();
		}
		// アダプタの設定
		gridView.setAdapter(adapter);
		// タイトルを写真の枚数分表示
		setTitle(getTitle()+"("+String.valueOf(adapter.getCount())+")");
		// イベントリスナの追加
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 選択された写真のUriを返す
				Uri uri = (Uri)parent.getItemAtPosition(position);
				Intent intent = new Intent();
				intent.setData(uri);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
	/**
	 * MediaStoreから画像リソースを読み込むアダプタ
	 *
	 */
	private class MediaImageAdapter extends BaseAdapter{	
		/**
		 * The two lists run in parallel: index n holds the same image's id and its content Uri.
		 */
		private ArrayList<Long> imageIds = new ArrayList<Long>();
		private ArrayList<Uri> imageUris = new ArrayList<Uri>();
		private Context context = null;
		private ContentResolver resolver = null;
		 
		/**
		 * コンストラクタ
		 *
		 * @param c コンテキスト
		 */
		public MediaImageAdapter(Context c) {
			context = c;
			resolver = context.getContentResolver();
			// A null projection returns every column. A null cursor leaves both lists empty, so
			// getCount returns 0.
			Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			if(cursor!=null) {
				try {
					if(cursor.moveToFirst()) {
						do {
							// The id column is read twice, once as a long for thumbnails and once
							// as an int for the Uri.
							int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
							long mediaId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
							int id = cursor.getInt(columnIndex);
							Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
							
							imageIds.add(mediaId);
							imageUris.add(uri);	
						} while(cursor.moveToNext());
					}
				} finally {
					if(cursor!=null) {
						cursor.close();
					}
				}
			}
		}
		
		/**
		 * ロードされた画像数を返す
		 *
		 * @return 画像数
		 */
		@Override
		public int getCount() {
			return imageIds.size();
		}

		/**
		 * 画像のUriを返す
		 */
		@Override
		public Object getItem(int position) {
			return imageUris.get(position);
		}
		
		/**
		 * Idを返す
		 */
		@Override
		public long getItemId(int position) {
			return imageIds.get(position);
		}
		
		/**
		 * 生成されたImageViewを返す
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = null;
			if(convertView==null ){
				imageView = new ImageView(context);
			} else {
				imageView = (ImageView)convertView;
			}
			
			BitmapFactory.Options bfOptions = new BitmapFactory.Options();
			Bitmap bmp = MediaStore.Images.Thumbnails.getThumbnail(resolver, imageIds.get(position), MediaStore.Images.Thumbnails.MICRO_KIND, bfOptions);
			
			if(bmp!=null) {
				bmp = Bitmap.createScaledBitmap(bmp, 200, 200, true);
				if(imageView!=null) {
					imageView.setImageBitmap(bmp);
				}
			}
			return imageView;
		}
	}

}
