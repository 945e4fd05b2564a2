/*
 * Shows the list of modules and puts each one behind payment. A tapped module that is free, or
 * paid and not expired, opens LibraryListActivity; any other module brings up a dialog offering to
 * pay its fee. Confirming the dialog asks the server to create an order: an order already paid
 * goes straight to the library list, otherwise AlipayUtil runs the payment and the listener reacts
 * to success, processing or failure. The module list is refetched on each resume into one adapter
 * built in findViews, and showLoading shows the indicator only while that adapter is empty.
 */
package cn.com.ralmetec.psycassessment.activity.exam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.ralmetec.psycassessment.Adapter.ModuleAdapter;
import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestListResult;
import cn.com.ralmetec.psycassessment.api.RequestResult;
import cn.com.ralmetec.psycassessment.model.Module;
import cn.com.ralmetec.psycassessment.model.Order;
import cn.com.ralmetec.psycassessment.util.AlipayUtil;
import cn.com.ralmetec.psycassessment.util.ToastUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.List;

public class ModuleListActivity extends BaseActivity {
    private ListView mListView;
    /**
     * Created once in findViews and never replaced, so showLoading and the response callbacks can
     * read it at any later point.
     */
    private ModuleAdapter mAdapter;
    private List<Module> mModuleList;
    private AlertDialog payDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_moudle);

        findViews();
        setUp();
        registerListeners();
    }

    private void findViews() {
        mListView = (ListView) findViewById(R.id.activity_list_moudle_listview);
        mAdapter = new ModuleAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setDividerHeight(0);
    }

    private void setUp() {
        hideTitle();
    }

    private void registerListeners() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Module item = (Module) parent.getAdapter().getItem(position);
                if (item != null) {// 付费并没有过期，即为已付费
                    // A module counts as free when its fee is not above 0.0: fee 0.0 opens the
                    // list, while fee 20.0 with isPaid true and isExpired true shows the pay
                    // dialog.
                    if ((item.isPaid && !item.isExpired)
                            || !(item.fee > 0.0)) {
                        // 跳转到列表读取，选择问卷，进行测评
                        toQuestionnaireList(item);
                    } else {
                        // 首先显示一个对话框，询问是否需要付费
                        showPayDialog(item);
                    }
                }
            }
        });
    }

    private void showPayDialog(final Module module) {
        // Any earlier dialog is dismissed and dropped first, so only one pay dialog is ever on
        // screen.
        if (payDialog != null) {
            payDialog.dismiss();
            payDialog = null;
        }
        payDialog = new AlertDialog.Builder(this)
                .setMessage(
                        getResources()
                                .getString(R.string.dialog_message_pay_pre)
                                + module.fee
                                + getResources().getString(
                                R.string.dialog_message_pay_after))
                .setPositiveButton(
                        getResources().getString(
                                R.string.dialog_button_positive_pay),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Payment starts only from the positive button; the negative
                                // button just closes the dialog.
                                requestAlipay(module);
                            }
                        })
                .setNegativeButton(
                        getResources().getString(
                                R.string.dialog_button_negative), null)
                .create();
        payDialog.show();
    }

    private void toQuestionnaireList(Module item) {
        // Passes the module id and name under the extra keys that LibraryListActivity reads.
        Intent intent = new Intent(this, LibraryListActivity.class);
        intent.putExtra("EXTRA_LONG_ID", item.id);
        intent.putExtra("EXTRA_KEY_STRING", item.name);
        startActivity(intent);
    }

    private void callAPIListModule() {
        showLoading();
        Hashtable<String, String> parameters = new Hashtable<>();
        APIManager.getInstance(this).listModule(parameters, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // These callbacks act only when weakThis.get() returns an activity, so a request
                // that completes after the screen is gone does nothing.
                ModuleListActivity activity = (ModuleListActivity) weakThis.get();
                if (activity != null) {
                    activity.hideLoading();
                    activity.hideNoData();
                    activity.showException(error);
                }
            }
        }, new Response.Listener<RequestListResult<Module>>() {

            @Override
            public void onResponse(RequestListResult<Module> response) {
                ModuleListActivity activity = (ModuleListActivity) weakThis.get();
                if (activity != null) {
                    activity.hideLoading();
                    // The no-data tip is cleared before each outcome and shown again only if the
                    // adapter ends up empty.
                    activity.hideNoData();
                    if (!activity.hasError(response)) {
                        // A null data field keeps the current rows, so the adapter's count alone
                        // decides whether the tip appears.
                        if (response.data != null) {
                            activity.mModuleList = response.data;
                            activity.mAdapter.setModuleList(response.data);
                            activity.mAdapter.notifyDataSetChanged();
                        }
                        if (activity.mAdapter.getCount() == 0) {
                            activity.showNoDataTips();
                        }
                    }
                }
            }
        });
    }

    private void requestAlipay(final Module module) {
        // Held weakly so the pending order request does not keep this activity alive; each
        // callback checks it before touching any view.
        final WeakReference<ModuleListActivity> weakThis = new WeakReference<ModuleListActivity>(this);
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        parameters.put("mod_id", String.valueOf(module.id));
        showLoading();
        APIManager.getInstance(this).addOrder(parameters,
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ModuleListActivity activity = weakThis.get();
                        if (activity != null) {
                            activity.hideLoading();
                            activity.showException(error);
                        }
                    }
                },
                new Response.Listener<RequestResult<Order>>() {

                    @Override
                    public void onResponse(RequestResult<Order> response) {
                        ModuleListActivity activity = weakThis.get();
                        if (activity != null) {
                            activity.hideLoading();
                            if (!activity.hasError(response)) {
                                Order myOrder = response.data;
                                // A positive payState means the server already records payment, so
                                // the user goes to the library list without paying again; zero or
                                // below starts payment.
                                if (myOrder.payState > 0) {// 已支付
                                    activity.toQuestionnaireList(module);
                                } else {// 未支付
                                    activity.pay(myOrder);
                                }
                            }
                        }
                    }

                });
    }

    private void pay(final Order data) {
        AlipayUtil.pay(this, data, new AlipayUtil.PayListener() {

            // On success the library list opens for the order's module, taken from the order
            // rather than from the tapped row.
            @Override
            public void onPaySuccess() {
                // 支付成功，进入问卷列表
                toQuestionnaireList(data.module);
            }

            @Override
            public void onPayProcessing() {
                // Processing and failure only show a toast while the activity is still reachable;
                // neither reopens the pay dialog.
                ModuleListActivity activity = (ModuleListActivity) weakThis.get();
                if (activity != null) {
                    ToastUtil.show(activity, "正在支付..");
                }
            }

            @Override
            public void onPayFailed() {
                ModuleListActivity activity = (ModuleListActivity) weakThis.get();
                if (activity != null) {
                    ToastUtil.show(activity, "支付失败，请重试");
                }
            }
        });
    }

    @Override
    public void showLoading() {
        // Skips the indicator when rows are already shown, so the refetch in onResume updates the
        // list silently; the callbacks still call hideLoading.
        if (this.mAdapter.getCount() == 0) {
            super.showLoading();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume, including the return from payment, refetches the modules so the paid and
        // expired flags are current.
        callAPIListModule();
    }
}
