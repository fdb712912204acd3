/*
 * Shows the user's current head image, lets them pick a new one from any image provider, and
 * uploads it. On start HeadTask loads the current image from the SD-card cache or the server.
 * onActivityResult turns a pick into bmp_head and the PNG bytes b_head. Save proceeds only once
 * b_head is set, and UploadTask sends it Base64-encoded in JSON. A non-empty reply is taken as the
 * new file name and is written, with bmp_head, into UserMsgBean before the screen closes.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalribex.shakeBean.UserMsgBean;
import com.zalribex.shakeTool.DoChar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 类描述: 修改头像. extra path 为当前头像的文件名; 选一张图片, 保存时上传, 成功后个人中心显示新头像
 */
public class ChangHeadActivity extends Activity {
	private static final int SELECT_HEAD = 1;
	private static final int MAX_SIDE = 240; // 上传前缩到的最大边长

	private ImageButton ib_back = null;
	private ImageView iv_head = null;
	private RelativeLayout rl_selectHead = null;
	private Button btn_save = null;
	private ProgressDialog myDialog = null;

	private Bitmap bmp_head = null; // 选中的图片
	private byte[] b_head = null; // 要上传的 PNG

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_head_activity);

		ib_back = (ImageButton) findViewById(R.id.ib_back);
		iv_head = (ImageView) findViewById(R.id.iv_head);
		rl_selectHead = (RelativeLayout) findViewById(R.id.rl_selectHead);
		btn_save = (Button) findViewById(R.id.btn_save);

		String str_path = "";
		Bundle b = getIntent().getExtras();
		if (b != null && b.getString("path") != null) {
			str_path = b.getString("path");
		}
		// Runs even with an empty path; HeadTask then returns null at once and the layout's
		// default image stays.
		new HeadTask().execute(str_path);

		ib_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rl_selectHead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				// The request code lets onActivityResult ignore results that belong to other
				// requests.
				startActivityForResult(intent, SELECT_HEAD);
			}
		});

		btn_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// b_head is set only by a successful pick, so save is refused until an image has
				// been chosen.
				if (b_head == null) {
					Toast.makeText(ChangHeadActivity.this, getResources().getString(R.string.head_chang), Toast.LENGTH_SHORT).show();
				} else {
					myDialog = ProgressDialog.show(ChangHeadActivity.this, null, getResources().getString(R.string.shake_quick), true, true);
					new UploadTask().execute((String[]) null);
				}
			}
		});
	}

	/**
	 * 读入选中的图片并显示. PNG 原样上传, 其他格式缩小后转成 PNG
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks, other request codes and empty results leave the current choice
		// untouched.
		if (requestCode != SELECT_HEAD || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		try {
			InputStream is = getContentResolver().openInputStream(data.getData());
			// The whole file is held in memory because it is decoded twice, first for bounds and
			// then for pixels, and may be uploaded unchanged.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] temp = new byte[4096];
			int len = 0;
			while ((len = is.read(temp)) > 0) {
				buffer.write(temp, 0, len);
			}
			is.close();
			byte[] data_img = buffer.toByteArray();

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data_img, 0, data_img.length, opt);
			int sample = 1;
			// Example: 1000x600 gives 1000, then 500, then 250, all over 240, then 1000/8 = 125,
			// so sample is 8 and the bitmap is about 125x75. Unreadable data leaves the bounds at
			// -1, so the loop never runs and the null check below catches it.
			while (Math.max(opt.outWidth, opt.outHeight) / sample > MAX_SIDE) {
				sample *= 2;
			}
			// Fresh options, so the real decode is not bounds-only.
			opt = new BitmapFactory.Options();
			opt.inSampleSize = sample;
			Bitmap bmp = BitmapFactory.decodeByteArray(data_img, 0, data_img.length, opt);
			if (bmp == null) {
				Toast.makeText(this, getResources().getString(R.string.head_fail), Toast.LENGTH_SHORT).show();
				return;
			}
			// Compares the first four bytes with the start of the PNG file signature.
			boolean isPng = data_img.length > 4 && data_img[0] == (byte) 0x89 && data_img[1] == 'P'
					&& data_img[2] == 'N' && data_img[3] == 'G';
			// The original bytes are sent only for a PNG that needed no shrinking; anything else
			// is re-encoded from the decoded bitmap, and PNG ignores the quality value of 100.
			if (isPng && sample == 1) {
				b_head = data_img;
			} else {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				bmp.compress(CompressFormat.PNG, 100, png);
				b_head = png.toByteArray();
			}
			// Set after b_head, so a shown pick always has matching upload bytes, and HeadTask can
			// tell that a pick was made.
			bmp_head = bmp;
			iv_head.setImageBitmap(bmp);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getResources().getString(R.string.head_fail), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 类描述: 加载当前头像, 先取个人中心存在 SD 卡上的缓存, 没有再下载
	 */
	private class HeadTask extends AsyncTask<String, String, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			// An empty file name means there is no current head, so nothing is loaded.
			if (params[0].equals("")) {
				return null;
			}
			try {
				File cache = new File(Environment.getExternalStorageDirectory() + "/shakeFree/"
						+ new DoChar().reencrypt(params[0]) + ".image");
				InputStream is;
				// A cached file is preferred; otherwise the image streams from uploadicon on the
				// server and is not written back to the cache.
				if (cache.exists()) {
					is = new FileInputStream(cache);
				} else {
					is = new URL(UserMsgBean.url + "uploadicon/" + params[0]).openStream();
				}
				// Undecodable data gives null, which onPostExecute ignores.
				Bitmap bmp = BitmapFactory.decodeStream(is);
				is.close();
				return bmp;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// 已选了新图片时不再覆盖
			if (result != null && bmp_head == null) {
				iv_head.setImageBitmap(result);
			}
		}
	}

	/**
	 * 类描述: 上传头像, 成功时服务器返回新头像的文件名
	 */
	private class UploadTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String str_url = UserMsgBean.url + "user.do?method=mobileUploadHead";
			try {
				JSONObject object = new JSONObject();
				object.put("user_id", UserMsgBean.u_id);
				// NO_WRAP keeps the Base64 string on one line inside the JSON value.
				object.put("head", Base64.encodeToString(b_head, Base64.NO_WRAP));
				StringEntity se = new StringEntity(object.toString(), "UTF-8");
				HttpPost httpost = new HttpPost(str_url);
				httpost.setEntity(se);
				HttpParams httpParameters = new BasicHttpParams();
				// 20-second connect and read timeouts; a timeout goes through the catch and
				// returns the empty string.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
				HttpConnectionParams.setSoTimeout(httpParameters, 20000);
				DefaultHttpClient client = new DefaultHttpClient(httpParameters);
				HttpResponse httpResponse = client.execute(httpost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// Trimmed so surrounding whitespace does not reach str_headPath; a blank body
					// counts as failure.
					return EntityUtils.toString(httpResponse.getEntity()).trim();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (myDialog != null) {
				myDialog.dismiss();
			}
			if (!result.equals("")) {
				// Publishes the new file name and the picked bitmap for other screens and raises
				// isChangHead.
				UserMsgBean.str_headPath = result;
				UserMsgBean.bitmap = bmp_head;
				UserMsgBean.isChangHead = true;
				Toast.makeText(ChangHeadActivity.this, getResources().getString(R.string.head_succ), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(ChangHeadActivity.this, getResources().getString(R.string.head_fail), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
