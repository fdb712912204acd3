/*
 * Lists every phone number in the contacts provider with a check box, pre-checks the numbers
 * passed in the wNumberStr extra, and returns the checked ones joined by commas in the numberStr
 * extra. Three parallel lists hold the name, number and checked state at the same index. The
 * adapter reads them, and a row tap flips the checked entry and redraws.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 从通讯录选择收信人, 返回以","分隔的号码 */
public class ContactListView extends Activity
{
	private ListView lv_contact = null;
	private TextView tv_noData = null;
	private List<String> list_name = new ArrayList<String>();//姓名
	private List<String> list_number = new ArrayList<String>();//号码
	private List<Boolean> list_check = new ArrayList<Boolean>();//是否选中

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_list);

		// 已选的号码
		List<String> selected = new ArrayList<String>();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getString("wNumberStr") != null)
		{
			// A fixed-size list used only for contains. An empty extra yields one empty string,
			// which never matches because blank numbers are skipped. Entries are not trimmed, so
			// spaces around a passed number stop it from matching.
			selected = Arrays.asList(bundle.getString("wNumberStr").split(","));
		}

		// One row per phone number, sorted by display name, so a contact with two numbers appears
		// twice.
		Cursor cursor = getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, Phone.DISPLAY_NAME);
		// A null cursor leaves the lists empty and shows the no-data text.
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				String number = cursor.getString(1);
				// Blank numbers are skipped before any list is added to, which keeps the three
				// lists the same length.
				if (number == null || number.trim().equals(""))
				{
					continue;
				}
				list_name.add(cursor.getString(0));
				list_number.add(number.trim());
				// Numbers are trimmed but not otherwise normalized, so "138-1" and "1381" are
				// treated as different numbers.
				list_check.add(selected.contains(number.trim()));
			}
			cursor.close();
		}

		tv_noData = (TextView) findViewById(R.id.tv_noData);
		tv_noData.setVisibility(list_number.size() == 0 ? View.VISIBLE : View.GONE);

		final ContactAdapter adapter = new ContactAdapter();
		lv_contact = (ListView) findViewById(R.id.list);
		lv_contact.setAdapter(adapter);
		lv_contact.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes all three lists because rows map one to one to list entries.
				list_check.set(position, !list_check.get(position));
				adapter.notifyDataSetChanged();
			}
		});

		ImageButton ib_back = (ImageButton) findViewById(R.id.ib_back);
		ib_back.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Finishing without setResult gives the caller RESULT_CANCELED.
				finish();
			}
		});

		Button btn_sure = (Button) findViewById(R.id.btn_sure);
		btn_sure.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				StringBuilder numberStr = new StringBuilder();
				// Walks in list order, so the result follows the name sort. Example: checked 111
				// and 222 give "111,222"; with none checked an empty string is still returned with
				// RESULT_OK.
				for (int i = 0; i < list_number.size(); i++)
				{
					if (list_check.get(i))
					{
						if (numberStr.length() > 0)
						{
							numberStr.append(",");
						}
						numberStr.append(list_number.get(i));
					}
				}
				Intent intent = new Intent();
				intent.putExtra("numberStr", numberStr.toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	private class ContactAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return list_number.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list_number.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are fully rebound below, including the check box, so no stale state
			// shows.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(ContactListView.this).inflate(R.layout.contact_view, parent, false);
			}
			((TextView) convertView.findViewById(R.id.tv_name)).setText(list_name.get(position));
			((TextView) convertView.findViewById(R.id.tv_phone)).setText(list_number.get(position));
			((CheckBox) convertView.findViewById(R.id.cb)).setChecked(list_check.get(position));
			return convertView;
		}
	}
}
