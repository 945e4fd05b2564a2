/*
 * Runs a questionnaire one question at a time and submits the answers. It builds its question list
 * either from one factor or by pooling and shuffling the questions of several factors.
 * Single-choice answers arrive through the adapter callback and move on at once. Multi-choice
 * answers collect in currentMultiRecord until the footer button is pressed. Each saved Record goes
 * into the RecordAdd of its factor. In multi-factor mode these RecordAdds are kept in a map keyed
 * by the factor id as a string. When the last question is done, callAPISubmit sends the RecordAdds
 * and opens the result screen, or offers a retry dialog if the submit fails.
 */
package cn.com.ralmetec.psycassessment.activity.exam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import cn.com.ralmetec.psycassessment.Adapter.ExamContentAdapter;
import cn.com.ralmetec.psycassessment.R;
import cn.com.ralmetec.psycassessment.activity.MainActivity;
import cn.com.ralmetec.psycassessment.activity.base.BaseActivity;
import cn.com.ralmetec.psycassessment.api.APIManager;
import cn.com.ralmetec.psycassessment.api.RequestAction;
import cn.com.ralmetec.psycassessment.api.RequestResult;
import cn.com.ralmetec.psycassessment.component.ExamContentFooter;
import cn.com.ralmetec.psycassessment.component.ExamContentHeader;
import cn.com.ralmetec.psycassessment.model.Factor;
import cn.com.ralmetec.psycassessment.model.Option;
import cn.com.ralmetec.psycassessment.model.Question;
import cn.com.ralmetec.psycassessment.model.Record;
import cn.com.ralmetec.psycassessment.model.StandardResult;
import cn.com.ralmetec.psycassessment.util.AndroidUtil;
import cn.com.ralmetec.psycassessment.util.ToastUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 测评题目详情页
 */
public class ExamContentActivity extends BaseActivity {

    /**
     * Kept so a repeated quit request can dismiss the open dialog before showing a new one.
     */
    private AlertDialog mQuitTestDialog;

    private ListView mListView;

    /** 问题部分的头部 */
    private ExamContentHeader mHeaderView;

    /** 问题部分的底部 */
    private ExamContentFooter mFooterView;

    /** 适配器 */
    private ExamContentAdapter mAdapter;

    /** 已得到的record合集 */
    private Record.RecordAdd mRecordAdd;

    /** 现在的问题 */
    private Question currentQuestion;

    /** 问题集合，可以通过数组遍历 */
    private List<Question> mQuestionList;

    /** 多问卷测评的factor集合 */
    private ArrayList<Factor> factors;

    /**
     * Non-null only in single-factor mode; savingRecord and the answer callback use its null check
     * to pick the mode.
     */
    private Factor mFactor;
    /**
     * One RecordAdd per factor in multi-factor mode, keyed by factor id plus "", which matches how
     * savingRecord and isAlreadyRecord look it up from question.factorId.
     */
    private HashMap<String, Record.RecordAdd> recordAddHashMap;
    /**
     * Payload for submit, rebuilt on every call to callAPISubmit.
     */
    private ArrayList<Record.RecordAdd> recordAdds;
    /** 答题数组下标 */
    private int questionIndex;

    /** 当前答案 */
    private Record currentMultiRecord;

    /**
     * Set when a question's options are shown and read when its record is saved; the difference
     * becomes the record's costTime.
     */
    private long mStartTime;
    private long mEndTime;
    /** 底部显示的提示语 */
    private String comment;
    private String libName;
    private AlertDialog mShowDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examcontent);
        setUp();
        findView();
        // chooseTodo needs the extras read by setUp and the adapter attached by findView before it
        // shows the first question.
        chooseTodo();
    }

    private void setUp() {
        hideTitle();
        mHeaderView = new ExamContentHeader(this);
        mFooterView = new ExamContentFooter(this);
        mAdapter = new ExamContentAdapter(this);

        comment = getIntent().getStringExtra("EXTRA_KEY_STRING");

        /* 搞清楚从哪里来，确定新建什么集合 */
        mFactor = (Factor)getIntent().getSerializableExtra("EXTRA_OBJ_FACTOR");
        factors = (ArrayList<Factor>)getIntent().getSerializableExtra("EXTRA_OBJ_FACTORS");

        mHeaderView.setProgressVisibility(getIntent().getBooleanExtra("isSkipLibrary", false));
        libName = getIntent().getStringExtra("libName");
    }

    private void findView() {
        mListView = (ListView)findViewById(R.id.activity_examcontent_listview);

        /* 建议操作 */
        if (!TextUtils.isEmpty(comment)) {
            mFooterView.setTvRemind(comment);
        }
        // The remind line in the footer is shown only when the intent carried a non-empty comment.
        mFooterView.isShowRemind(!TextUtils.isEmpty(comment));

        // Header and footer are added as non-selectable list rows, so the question text, option
        // rows and footer button scroll as one list.
        mListView.addHeaderView(mHeaderView, null, false);
        mListView.addFooterView(mFooterView, null, false);
        mListView.setAdapter(mAdapter);

        registerListeners();
        quitTest();

    }

    private void quitTest() {
        isShowLeftIcon(false);
        this.setLeftTextColor(getResources().getColorStateList(R.color.sl_quit_test));
        this.setLeftText(getResources().getString(R.string.quit_test), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showQuitTestDialog();
            }
        });
    }

    /** 显示放弃对话框 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back is consumed and routed to the quit dialog, so leaving the test always needs a
        // confirmation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showQuitTestDialog();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void showQuitTestDialog() {
        if (mQuitTestDialog != null) {
            mQuitTestDialog.dismiss();
        }
        mQuitTestDialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.dialog_message_quit_test))
                .setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing drops every unsubmitted answer.
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.dialog_button_negative), null)
                .create();
        mQuitTestDialog.show();
    }

    private void registerListeners() {

        /* 选择了某个答案，并且获取下一题的信息：接口要下一题id */
        mAdapter.setOnShowNextQuestionInfo(new ExamContentAdapter.NoticeActivityToShowNext() {

            @Override
            public void toShowNext(int position, double score, int nextQuestionId, boolean isChecked) {

                /* 保存答案 */
                if (currentQuestion.type == 1) {  // 多选
                    saveOptionIndex(position, isChecked);
                }
                /* 单选 */
                else {
                    /* ==== 以下涉及问题重复评测 ===== */

                    /* 多问卷测试 */
                    if (mFactor == null) {
                        // In multi-factor mode the earlier answers of this question sit in the
                        // RecordAdd of its own factor.
                        Record.RecordAdd add = recordAddHashMap.get(currentQuestion.factorId + "");
                        if (isAlreadyRecord(add, currentQuestion.id))
                        {
                            // A question already answered is not recorded again; a repeat on the
                            // last index submits, and any other repeat does nothing.
                            if (questionIndex >= mQuestionList.size() - 1)
                            {
                                callAPISubmit();
                            }
                            return;
                        }
                    }
                    /* 单问卷测试 */
                    else if (isAlreadyRecord(mRecordAdd, currentQuestion.id))
                    {
                        if (questionIndex >= mQuestionList.size() - 1)
                        {
                            callAPISubmit();
                        }
                        return;
                    }

                    /* ===== 以上涉及问题重复评测 ===== */

                    if (currentQuestion.isLastQuestion == 1) {
                        /* 存下此题的结果 */
                        checkRecordToSave(position > 0 ? position : 0, score);
                        callAPISubmit();
                    } else {
                        /* 存下此题的结果 */
                        checkRecordToSave(position > 0 ? position : 0, score);
                        /* 有跳转新问题 */
                        if (nextQuestionId > 0) {
                            skipQuestion(nextQuestionId);
                        }
                        /* 没跳转 */
                        else {
                            showNextQuestion();
                        }
                    }
                }
            }
        });

        /* 底部的按钮 */
        mFooterView.setOnClickNext(new ExamContentFooter.OnClickNextListener() {

            @Override
            public void onClickNext(String currentBtn) {
                // The button label is passed in; an empty label is ignored.
                if (TextUtils.isEmpty(currentBtn)) {
                    return;
                }
                if (currentMultiRecord.answerIndex.size() == 0) {
                    ToastUtil.show(ExamContentActivity.this, "请至少选择一个选项");
                } else {
                    // Position -1 is ignored here because a multi-choice record keeps its own
                    // answerIndex list and a score of 0.
                    checkRecordToSave(-1, 0);
                    // The label text decides the action; updateCurrentQuestion switches it to the
                    // submit label on the last index.
                    if ("下一题".equals(currentBtn)) {

                        // The 100 ms delay lets the current list settle before the next question
                        // replaces the adapter data.
                        mFooterView.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                questionIndex++;
                                updateCurrentQuestion();
                                showQuestionInfo();
                            }
                        }, 100);
                    } else if ("提交".equals(currentBtn)) {
                        callAPISubmit();
                    }
                }
            }
        });
    }

    /**
     * If no question has the target id, nothing changes and the current question stays on screen.
     */
    private void skipQuestion(int targetQuestionId) {
        Question nextQuestion = findQuestion(targetQuestionId);
        if (nextQuestion != null) {
            currentQuestion = nextQuestion;
            // The index is synced to the jump target so that the progress display and later
            // showNextQuestion steps continue from there.
            questionIndex = mQuestionList.indexOf(nextQuestion);
            showQuestionInfo();
        }
    }

    private Question findQuestion(int targetQuestionId) {
        Question nextQuestion = null;
        for (Question question : mQuestionList) {
            if (question.id == targetQuestionId) {
                nextQuestion = question;
                break;
            }
        }
        return nextQuestion;
    }

    private void showNextQuestion() {
        // On the last index the progress is shown as full before submitting. For example, with 10
        // questions and index 9, showProgress(9, 10) runs and then callAPISubmit.
        if (questionIndex == mQuestionList.size() - 1 && mHeaderView != null) {
            mHeaderView.showProgress(questionIndex, mQuestionList.size());
            callAPISubmit();
        } else {
            mListView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    questionIndex++;
                    updateCurrentQuestion();
                    showQuestionInfo();
                }
            }, 100);
        }
    }

    /**
     * 两种情况
     *
     * 单问卷测评
     * 多问卷测评
     * */
    private void chooseTodo() {
        // Single-factor mode keeps the factor's own question order. Multi-factor mode tags each
        // question with its factor, creates the per-factor RecordAdds, then pools and shuffles the
        // questions.
        if (mFactor!= null) { // 单问卷测评
            mQuestionList = mFactor.questionList;
            hideTitle();
            initRecordAdd();
            updateCurrentQuestion();
            showQuestionInfo();
        } else if (factors != null) {
            hideTitle();
            initFactorId();
            initRecordAddHashMap();
            initQuestionList();
            updateCurrentQuestion();
            showQuestionInfo();
        }
    }

    private void callAPISubmit() {
        // Runs only when isLoading() returns false, and the progress dialog cannot be cancelled
        // while the request is out.
        if (!isLoading()) {
            showProgressDialog(getString(R.string.dialog_message_add_record)).setCancelable(false);

            /* 如果是单问卷测评，需要生成adds */
            if (mFactor != null) {
                recordAdds = new ArrayList<>();
                recordAdds.add(mRecordAdd);
            } else
            {
                // In multi-factor mode the RecordAdds are listed in the order of factors, not in
                // the shuffled question order.
                recordAddMapToList();
            }

            APIManager.getInstance(this).submit(recordAdds,
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideProgressDialog();
                            // A network error leaves all saved records in place, so a retry from
                            // the dialog resends the same answers.
                            showDialog("提交失败，是否重新提交？");
                        }
                    },

                    new Response.Listener<RequestResult<StandardResult>>() {

                        @Override
                        public void onResponse(RequestResult<StandardResult> response) {
                            hideProgressDialog();
                            // A reply that reports an error or carries no data is treated like a
                            // network failure.
                            if (hasError(response) || response.data == null) {
                                showDialog("提交失败，是否重新提交？");
                            } else {
                                Intent intent = new Intent(ExamContentActivity.this, ExamResultActivity.class);
                                intent.putExtra("EXTRA_OBJ_STANDARDS", response.data.standards);
                                intent.putExtra("EXTRA_KEY_STRING", libName);
                                intent.putExtra("EXTRA_INT_HAS_RECOMMEND_LIB", response.data.hasRecommendLib);
                                intent.putExtra("EXTRA_INT_HAS_EXTEND", response.data.hasExtend);
                                intent.putExtra("EXTRA_INT_HAS_EXPERT", response.data.hasExpert);
                                intent.putExtra("EXTRA_INT_HAS_CHAT", response.data.hasChat);
                                intent.putExtra("EXTRA_INT_HAS_CHART", response.data.hasChart);
                                intent.putExtra("EXTRA_STRING_EXTEND_LINK", response.data.extendLink);
                                intent.putExtra("EXTRA_STRING_RECOMMEND_TIPS", response.data.recommendTips);
                                // CLEAR_TOP together with finish() removes this screen, so Back
                                // from the result screen does not return to the finished test.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
        }
    }

    private void initRecordAddHashMap() {
        recordAddHashMap = new HashMap<>();
        Record.RecordAdd add;
        for (Factor factor : factors) {
            add = new Record.RecordAdd();
            add.factorId = factor.id;
            add.libraryId = factor.libId;
            // Each factor starts with an empty recordList; records are added later by
            // savingRecord.
            recordAddHashMap.put(factor.id + "", add);
        }
    }

    private void initFactorId() {
        for (Factor factor : factors) {
            if (factor.questionList != null && factor.questionList.size() > 0) {
                for (Question question : factor.questionList) {
                    // questions carry their factor id so that, after shuffling, each answer can
                    // still be routed to its factor's RecordAdd.
                    question.factorId = factor.id;
                }
            }
        }
    }

    private void initQuestionList() {
        mQuestionList = new ArrayList<>();
        for (Factor factor : factors) {
            if (factor.questionList != null) {
                mQuestionList.addAll(factor.questionList);
            }
        }
        // The shuffle mixes questions from all factors; each app run gets a new order, and
        // questionIndex restarts at 0.
        Collections.shuffle(mQuestionList);
        questionIndex = 0;
    }

    private void recordAddMapToList() {
        // With no map entries, recordAdds keeps whatever it held before.
        if (recordAddHashMap == null || recordAddHashMap.size() == 0) {
            return;
        }
        recordAdds = new ArrayList<>();
        for (Factor factor : factors) {
            recordAdds.add(recordAddHashMap.get(factor.id + ""));
        }
    }

    private void initRecordAdd() {
        questionIndex = 0;
        mRecordAdd = new Record.RecordAdd();
        mRecordAdd.factorId = mFactor.id;
        mRecordAdd.libraryId = mFactor.libId;
    }

    /** 提交失败时显示重试对话框 */
    private void showDialog(String message) {
        if (mShowDialog != null) {
            mShowDialog.dismiss();
            mShowDialog = null;
        }

        // The message decides the positive button label: the submit-failure message gets the retry
        // label and any other message gets the submit label. Both labels resubmit.
        message = AndroidUtil.nullToEmptyString(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton("提交失败，是否重新提交？".equals(message) ? "重试" : "提交", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callAPISubmit();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling a failed submit abandons the answers and returns to the main
                        // screen.
                        goToMainActivity();
                    }
                })
                .setCancelable(false);

        mShowDialog = builder.create();
        mShowDialog.show();
    }

    private void goToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void showQuestionInfo() {

        if (currentQuestion == null) {
            return;
        }

        mHeaderView.setQuestionContent(currentQuestion.content);
        // Rendering the options also starts the answer timer.
        analyzeOptionJsonStr(currentQuestion.optionJson, currentQuestion.type);
        mHeaderView.showProgress(questionIndex, mQuestionList.size());
        if (currentQuestion.type == 1) {
            // A fresh multi-choice record is created for each multi-choice question shown, which
            // clears the previous selections.
            initCurrentMultiRecord();
        }
        // The footer's next/submit button is shown only for multi-choice questions.
        mFooterView.isShowNextButton(currentQuestion.type == 1);
    }

    private void updateCurrentQuestion() {
        // An index past the end is ignored, so currentQuestion keeps the last valid question.
        if (mQuestionList == null || mHeaderView == null || questionIndex >= mQuestionList.size()) {
            return;
        }
        if (questionIndex == mQuestionList.size() - 1) {
            mFooterView.setBtnText("提交");
        }
        currentQuestion = mQuestionList.get(questionIndex);
    }

    private void initCurrentMultiRecord() {
        currentMultiRecord = new Record();
        currentMultiRecord.questionId = currentQuestion.id;
    }

    private void analyzeOptionJsonStr(String jsonStr, int type) {
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        // optionJson is a JSON array that is parsed into Option objects through the shared Gson
        // instance.
        List<Option> list = RequestAction.GSON.fromJson(jsonStr, new TypeToken<List<Option>>() {}.getType());
        if (list == null) {
            return;
        }
        // The flag is true only for type 0 questions, so single-choice and multi-choice questions
        // are rendered differently.
        mAdapter.setOptionList(list, type == 0);
        mAdapter.notifyDataSetChanged();
        mStartTime = System.currentTimeMillis();
    }

    private void checkRecordToSave(int position, double score) {
        if (questionIndex < mQuestionList.size()) {

            Record record = null;
            if (currentQuestion.type == 1)
            {
                record = currentMultiRecord;
                // Multi-choice records are saved with a score of 0; only single-choice records
                // carry the option score.
                record.score = 0;
            }
            else
            {
                record = new Record();
                record.answerIndex.add(position);
                record.questionId = currentQuestion.id;
                record.score = score;
            }

            mEndTime = System.currentTimeMillis();
            // The elapsed milliseconds are whole-second divided before rounding. For example, 2500
            // ms gives 2 and 400 ms gives 0, which is raised to 1.
            record.costTime = getCostingTime((mEndTime - mStartTime) / 1000);

            savingRecord(record);
        }
    }

    private void saveOptionIndex(int i, boolean isChecked) {
        if (currentMultiRecord == null) {
            return;
        }
        if (!isChecked) {
            // Unchecking removes the first matching index and stops; checking appends, so the
            // selection order is kept.
            for (Integer j : currentMultiRecord.answerIndex) {
                if (j == i) {
                    currentMultiRecord.answerIndex.remove(j);
                    return;
                }
            }
        } else {
            currentMultiRecord.answerIndex.add(i);
        }
    }

    /**
     * 精度
     * 确保返回的是整数
     * 最少返回1
     */
    private int getCostingTime(double dur)
    {
        // Values under 1 become 1 and others are rounded up, so every record has a positive cost
        // time.
        return dur<1?1:(int) Math.ceil(dur);
    }

    private void savingRecord(Record record)
    {
        // Multi-factor records go to the RecordAdd of the current question's factor; if the map
        // has no entry for that factor, the record is dropped.
        if (this.mFactor == null) // 多问卷测评
        {
            Record.RecordAdd add = recordAddHashMap.get(currentQuestion.factorId + "");
            if (add != null)
                add.recordList.add(record);
        } else // 单问卷测评
        {
            mRecordAdd.recordList.add(record);
        }
    }

    /** 该题是否已有答题记录 */
    private boolean isAlreadyRecord(Record.RecordAdd recordAdd, long questionId) {
        int n = recordAdd.recordList.size();
        if (n > 0) {
            // Searches from the newest record backwards and stops at the first match on the
            // question id.
            for (int i = n - 1; i >= 0; i--) {
                Record r = recordAdd.recordList.get(i);
                if (r.questionId == questionId) {
                    return true;
                }
            }
        }
        return false;
    }
}
