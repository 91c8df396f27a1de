/*
 * Dialog that adds one product, identified by sampleId, with a count and a remark, to the sample
 * basket. Both buttons share one listener that validates the count and calls submitSample.
 * submitSample builds a single-item request and sends it through DataRequester. On success the
 * dialog is dismissed, and then either the host activity is finished (continue) or SamplesActivity
 * is opened. The failure and continue paths cast context to Activity, so the dialog must be
 * created with an Activity.
 */
package cn.bribetec.mby.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.data.SampleData;
import cn.bribetec.mby.frames.SamplesActivity;

public class SampleDialog extends Dialog  {

    private Context context;
    private long sampleId;

    /**
     * 构造
     */
    public SampleDialog(Context context, int themeResId, long sampleId) {
        super(context, themeResId);

        this.context = context;
        // The id is stored before initViews and read only when a request is built, so setSampleId
        // can retarget a dialog that already exists.
        setSampleId(sampleId);

        //初始化视图
        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {

        //inflate视图
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_sample, null);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);

        final EditText countEdit = (EditText) view.findViewById(R.id.et_sample_count);
        countEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Leading zeros are stripped once the text has at least two characters; for
                // example, "05" becomes "5" with the cursor at the end. The setText call fires the
                // watcher again, but "5" is a single character, so it stops there.
                if (s.length() >= 2) {
                    //如果第一个字符是0，则转换为整数
                    if (s.toString().startsWith("0")) {
                        int value = Integer.parseInt(s.toString());
                        String target = "" + value;
                        countEdit.setText(target);
                        countEdit.setSelection(target.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        AppUtils.expandTouchArea(countEdit);

        final EditText descEdit = (EditText) view.findViewById(R.id.et_sample_desc);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is dropped when AppUtils.tryAcquireClick refuses it.
                if(!AppUtils.tryAcquireClick())
                    return;
                // The continue button sets isContinue, the create button leaves it false, and any
                // other view id returns without submitting.
                boolean isContinue = false;
                //按钮
                switch (v.getId()) {
                    case R.id.btn_sample_goon:
                        isContinue = true;
                        break;
                    case R.id.btn_sample_create:
                        break;
                    default:
                        return;
                }

                String countStr = countEdit.getText().toString();
                int count;
                try {
                    count = Integer.parseInt(countStr);
                    // Zero and negative counts take the same path as unparsable text; for example,
                    // "", "abc" and "0" all show the input-count toast.
                    if (count <= 0) {
                        throw new NumberFormatException();
                    }
                } catch (Exception ex) {
                    //异常，提示
                    Toast.makeText(getContext(), R.string.PLZ_INPUT_PRODUCT_COUNT, Toast.LENGTH_SHORT).show();
                    return;
                }

                String remark = descEdit.getText().toString();

                //请求
                submitSample(count, remark, isContinue);
            }
        };

        view.findViewById(R.id.btn_sample_goon).setOnClickListener(listener);
        view.findViewById(R.id.btn_sample_create).setOnClickListener(listener);

        this.setContentView(view);
    }

    /**
     * 提交加入样品到样品篮
     *
     */
    private void submitSample(int count, String desc, final boolean isContinue) {

        SampleData data = new SampleData();
        data.setProId(sampleId);
        data.setNumber(count);
        data.setRemark(desc);

        // The single product is sent as a one-element array, in the form the request builder
        // expects.
        SampleData [] samples = {data};
        //适配接口调用
        String json = HttpModule.buildSampleShoppingOperate(samples, 1);

        //请求
        new DataRequester(json, new ApiClient.ApiCallback(){

            @Override
            public void onFailure(int errorCode) {

                // A network failure opens the net-error screen for a result on the host activity,
                // and the dialog stays open.
                NavigationHelper.startNetErrorForResult((Activity) context);
            }

            @Override
            public void onDataError(int statusCode, String message) {
                // Status codes that AppUtils handles with its own dialog stop here; for all others
                // the server message is shown as a toast.
                if (AppUtils.showDialogForCode(context, statusCode, message)) {
                    return;
                }

                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, String message, Object data) {

                // The dialog is dismissed before finishing the activity or starting a new one.
                dismiss();

                if(isContinue) {
                    //继续选择商品，关闭父窗口
                    ((Activity)context).finish();
                    Toast.makeText(context, R.string.OPERATE_SUCCESS, Toast.LENGTH_SHORT).show();
                }else {
                    //前往样品篮
                    context.startActivity(new Intent(context, SamplesActivity.class));
                }
            }
        }).requestWhenOnline(getContext());
    }

    /**
     * 设置商品id
     *
     * @param productId
     */
    public void setSampleId(long productId) {
        // Only the stored id changes; the text fields keep whatever the user has already typed.
        this.sampleId = productId;
    }
}
