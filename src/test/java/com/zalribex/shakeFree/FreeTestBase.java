/*
 * Shared setup for the gift-list tests. openList reaches the list from a started main screen and
 * waits for page 1 to settle. The rows helpers read the list's row container, bean looks up the
 * gift a row stands for, and call posts a JSON query straight to the server the tests use.
 */
package com.zalribex.shakeFree;

import android.app.Activity;
import android.widget.LinearLayout;

import com.zalribex.shakeBean.FreeListBean;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

/** The way into issue 4's screens: the main screen logged in and located, then the gift list. */
abstract class FreeTestBase extends ShakeTestBase
{
	/** Taps the main screen's 免费 entry and opens the list it starts, waiting for page 1. */
	static ActivityController<FreeListActivity> openList(MainActivity main) throws Exception
	{
		ActivityController<FreeListActivity> c = open(main, R.id.rl_free, FreeListActivity.class);
		final FreeListActivity list = c.get();
		// Either outcome ends the wait: rows, or the no-data panel. An empty first page therefore
		// does not hang the test.
		waitUntil(() -> rows(list).getChildCount() > 0 || list.findViewById(R.id.rl_noData).getVisibility() == android.view.View.VISIBLE);
		return c;
	}

	static LinearLayout rows(Activity list)
	{
		return (LinearLayout) list.findViewById(R.id.lin_goodInfo);
	}

	static String rowName(Activity list, int i)
	{
		return text(rows(list).getChildAt(i), R.id.tv_name);
	}

	/** The list's bean of gift a_id (the one a tap on its row hands to GoodMsgDef). */
	static FreeListBean bean(FreeListActivity list, String aid)
	{
		// list_goodsMsg is walked in order and the first bean whose getAid matches wins. If no
		// bean matches, the test fails rather than returning null.
		for (Object o : list.list_goodsMsg)
		{
			if (((FreeListBean) o).getAid().equals(aid))
			{
				return (FreeListBean) o;
			}
		}
		throw new AssertionError("no gift " + aid);
	}

	/** One call to the stand-in server, as the app would post it. */
	static String call(String path, String method, Object... kv) throws Exception
	{
		JSONObject q = new JSONObject();
		// kv alternates key and value, so call(p, m, "user_id", 7) sends {"user_id":7}. With an
		// odd count, the read of kv[i + 1] runs past the end and throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2)
		{
			q.put((String) kv[i], kv[i + 1]);
		}
		return server.call(path, method, q);
	}
}
