/*
 * Shows the list of modules fetched from the server, reloading it each time the screen resumes,
 * and opens HeartLibraryListActivity either for a tapped module or, from the title bar's right
 * text, with no module. onResume calls callAPIListModule. Its callbacks hide the loading indicator
 * and switch between the list and tvNullMessage through isShowNullMessage. A failed request, an
 * error result or an empty list all end with the empty message shown and the list hidden.
 */
package cn.com.ralmetec.psycassessment.activity.exam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.Adapter.HeartModuleAdapter;
import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestListResult;
import cn.com.ralmetec.psycassessment.model.Module;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Hashtable;
import java.util.List;

public class HeartModuleListActivity extends BaseActivity {
    private ListView mListView;
    private HeartModuleAdapter mAdapter;
    private List<Module> mModuleList;
    private TextView tvNullMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview_pulltorefresh);
        findViews();
        setUp();
        registerListener();
    }

    private void findViews() {
        mListView = (ListView) findViewById(R.id.lvPullToRefresh);
        tvNullMessage = (TextView) findViewById(R.id.tvNullMessage);
        mListView.setDividerHeight(0);
    }

    private void setUp() {
        hideTitle();
    }

    private void registerListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row comes from whichever adapter is attached at tap time, so after a reload
                // it is taken from the latest response's list.
                Module item = (Module) parent.getAdapter().getItem(position);
                if (item != null) {
                    Intent intent = new Intent(HeartModuleListActivity.this, HeartLibraryListActivity.class);
                    // The id and name go under the same extra keys that LibraryListActivity reads,
                    // "EXTRA_LONG_ID" and "EXTRA_KEY_STRING".
                    intent.putExtra("EXTRA_LONG_ID", item.id);
                    intent.putExtra("EXTRA_KEY_STRING", item.name);
                    startActivity(intent);
                }
            }
        });
        setRightTxtOnClickListener("全部心检单", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started with no extras, so the target screen receives no module id.
                startActivity(new Intent(HeartModuleListActivity.this, HeartLibraryListActivity.class));
            }
        });
    }

    private void callAPIListModule() {
        showLoading();
        Hashtable<String, String> parameters = new Hashtable<>();
        APIManager.getInstance(this).listModule(parameters, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                showException(error);
                isShowNullMessage(true);
            }
        }, new Response.Listener<RequestListResult<Module>>() {
            @Override
            public void onResponse(RequestListResult<Module> response) {
                hideLoading();
                if (hasError(response)) {
                    isShowNullMessage(true);
                } else {
                    if (response.data != null && response.data.size() > 0) {
                        isShowNullMessage(false);
                        mModuleList = response.data;
                        // Every non-empty response builds a new adapter over that response's list
                        // instead of refilling the old one.
                        mAdapter = new HeartModuleAdapter(HeartModuleListActivity.this, mModuleList);
                        mListView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        isShowNullMessage(true);
                    }
                    // Also covers an error-free response without rows: mAdapter is still null on a
                    // first load, or reports zero rows, and the empty message is shown.
                    if (mAdapter == null || mAdapter.getCount() == 0) {
                        isShowNullMessage(true);
                    }
                }
            }
        });
    }

    private void isShowNullMessage(boolean isShow) {
        // The two views always get opposite visibilities, so exactly one of them is on screen.
        tvNullMessage.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mListView.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from a child screen, so the list is refetched
        // each time.
        callAPIListModule();
    }
}
