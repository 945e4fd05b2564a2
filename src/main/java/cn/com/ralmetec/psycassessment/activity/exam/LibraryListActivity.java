/*
 * Lists the questionnaires (libraries) of one module and opens ExamIntroduceActivity for a chosen
 * one; the module id comes from the intent. On each resume, callapi requests the libraries, but
 * only when a module id was passed. The response's grouping flag picks the display: 0 fills a
 * plain ListView, and any other value fills a sectioned HeaderListView with activated and other
 * libraries. isShowNullMessageText reads the shared grouping field to decide which list is
 * visible, so grouping must be set before the lists are refreshed.
 */
package cn.com.ralmetec.psycassessment.activity.exam;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ralmetec.psycassessment.Adapter.GroupAdapter;
import cn.com.ralmetec.psycassessment.Adapter.LibraryAdapter;
import cn.com.ralmetec.psycassessment.Constant;
import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestResult;
import cn.com.ralmetec.psycassessment.component.headerlistview.HeaderListView;
import cn.com.ralmetec.psycassessment.model.LibListResult;
import cn.com.ralmetec.psycassessment.model.Library;
import cn.com.ralmetec.psycassessment.util.ToastUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class LibraryListActivity extends BaseActivity {
    private TextView tvNullMessage;
    private RelativeLayout rlAll;
    private LibraryAdapter adapter;
    private long modId;
    private String title;
    /**
     * Last grouping value received: 0 shows listView and 1 shows headerListView; it is 0 until a
     * response arrives.
     */
    private int grouping = 0;
    private AlertDialog promptDialog;
    private ListView listView;
    private HeaderListView headerListView;
    private GroupAdapter groupAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);
        findView();
        setUp();
        registerListener();
    }

    private void findView() {
        rlAll = (RelativeLayout) findViewById(R.id.rlAll);
        listView = (ListView) findViewById(R.id.activity_listview_lv);
        headerListView = (HeaderListView) findViewById(R.id.hlvHeaderListView);
        tvNullMessage = (TextView) findViewById(R.id.tvNullMessage);
        // A missing extra yields the illegal-id value, which callapi treats as nothing to load and
        // answers with the empty message.
        modId = getIntent().getLongExtra("EXTRA_LONG_ID", Constant.DEFAULT_ILLEGAL_LONG_ID);
        headerListView.setScrollBarVisible(false);
        rlAll.setBackgroundColor(Color.parseColor("#313E40"));
    }

    private void setUp() {
        listView.setDividerHeight(0);
        title = getIntent().getStringExtra("EXTRA_KEY_STRING");
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
            // This completion text is set only when a title was passed; otherwise the layout's own
            // text stays.
            tvNullMessage.setText("您已完成" + title + "模块下的所有测评\n可以选择其它问卷");
        }
        tvNullMessage.setTextColor(getResources().getColor(R.color.white));
    }

    private void registerListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Library item = (Library) parent.getAdapter().getItem(position);
                if (item != null) {
                    toExamIntroduceActivity(item.id);
                }
            }
        });
        headerListView.setOnItemClickListener(new HeaderListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int section, int row, int globalPosition, long id) {
                // Only rows in section 0 open a library; a tap on any other section shows a prompt
                // dialog instead.
                if (section != 0) {
                    showPromptDialog();
                } else {
                    if (groupAdapter != null) {
                        Library item = groupAdapter.getRowItem(section, row);
                        if (item != null) {
                            toExamIntroduceActivity(item.id);
                        }
                    }
                }
            }
        });
    }

    private void showPromptDialog() {
        // Dismissing the previous dialog first keeps at most one prompt on screen when rows are
        // tapped repeatedly.
        if (promptDialog != null) {
            promptDialog.dismiss();
        }
        promptDialog = new AlertDialog.Builder(this).setMessage("请先完成推荐问卷")
                .setPositiveButton("确定", null).create();
        promptDialog.show();
    }

    private void toExamIntroduceActivity(long id) {
        Intent intent = new Intent(this, ExamIntroduceActivity.class);
        intent.putExtra("EXTRA_LONG_ID", id);
        startActivity(intent);
    }


    private void apiGetLibs() {

        showLoading();
        Hashtable<String, String> parameters = new Hashtable<>();
        parameters.put("mod_id", String.valueOf(modId));

        APIManager.getInstance(this).getLibraryList(parameters, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                // A network failure only shows a toast; the visibility of the lists and the empty
                // message is left as callapi set it.
                ToastUtil.show(LibraryListActivity.this, "网络连接失败");
            }
        }, new Response.Listener<RequestResult<LibListResult>>() {

            @Override
            public void onResponse(RequestResult<LibListResult> response) {
                hideLoading();
                // On an error result nothing changes apart from hiding the loading indicator.
                if (!hasError(response)) {
                    if (response.data != null) {
                        // grouping is stored before updateData runs, because updateData calls
                        // isShowNullMessageText, which reads it; e.g. grouping 1 with isShow false
                        // gives listView GONE and headerListView VISIBLE.
                        grouping = response.data.grouping;
                        if (grouping == 0) {
                            updateData(response.data.activatedLibs);
                        } else {
                            // Any non-zero grouping takes this branch, while headerListView is
                            // made visible only when grouping is exactly 1.
                            updateData(response.data.activatedLibs, response.data.otherLibs);
                        }

                    } else {
                        // An error-free response without data shows the completion message in
                        // place of both lists.
                        isShowNullMessageText(true);
                    }
                }
            }
        });

    }

    private void updateData(List<Library> libs) {
        isShowNullMessageText(false);
        // Each list's adapter is created and attached once. Later responses only swap its contents.
        if (adapter == null) {
            adapter = new LibraryAdapter(this);
            listView.setAdapter(adapter);
        }
        adapter.setLibraries(libs);
        adapter.notifyDataSetChanged();
    }

    private void updateData(ArrayList<Library> activatedLibs, ArrayList<Library> otherLibs) {
        isShowNullMessageText(false);
        if (groupAdapter == null) {
            groupAdapter = new GroupAdapter(this);
            headerListView.setAdapter(groupAdapter);
        }
        groupAdapter.setLibs(activatedLibs, otherLibs);
        groupAdapter.notifyDataSetChanged();
    }

    private void callapi() {
        if (modId != Constant.DEFAULT_ILLEGAL_LONG_ID) {
            isShowNullMessageText(false);
            apiGetLibs();
        } else {
            isShowNullMessageText(true);
        }
    }

    private void isShowNullMessageText(boolean isShow) {
        tvNullMessage.setVisibility(isShow ? View.VISIBLE : View.GONE);
        // Hidden when the empty message shows or the result is grouped; with grouping 0 and isShow
        // false it is the only visible list.
        listView.setVisibility(isShow || grouping != 0 ? View.GONE : View.VISIBLE);
        headerListView.setVisibility(isShow || grouping != 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches on every resume, so coming back from a questionnaire reloads the list.
        callapi();
    }
}
