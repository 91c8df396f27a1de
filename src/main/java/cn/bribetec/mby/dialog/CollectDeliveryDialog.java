/*
 * 样品收样/发样/退回 对话框：构造时 inflate 布局并记住备注的默认标题和提示；bindData 按 operateType
 * 设置标题、数量默认值和可见行，必须在显示前调用，因为它才查找输入控件并给 numberEdit、timeView、remarksEdit 赋值；点击时间栏先弹日期选择再弹时间选择，结果写成
 * "日期 HH:mm"；确认时校验数量、时间（退回时还有原因），通过后先关闭对话框再回调 listener。
 */
package cn.bribetec.mby.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import cn.bribetec.base.ui.UIButton;
import cn.bribetec.base.ui.UIEditText;
import cn.bribetec.base.ui.UILinearLayout;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.data.CollectDeliveryData;

import java.util.Calendar;

/**
 * 收样发样操作 对话框
 * operateType==1时,收样
 * operateType==2时，发样
 * operateType==3时，退回
 */
public class CollectDeliveryDialog extends Dialog implements View.OnClickListener {

    //数据
    private CollectDeliveryData data;
    //操作
    private int operateType;
    private Context context;

    /**
     * 构造
     */
    public CollectDeliveryDialog(Context context, int themeResId, CollectDeliveryListener listener) {
        super(context, themeResId);

        this.listener = listener;
        this.context = context;

        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {

        //inflate视图
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_collect_delivery_operate, null);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        this.setContentView(view);
        // The default remarks label and hint from the layout are saved here so that bindData can
        // restore them after a type-3 binding has replaced them, when the same dialog is bound
        // again.
        defaultRemarksTitle = ((UITextView) findViewById(R.id.tv_remarks)).getText();
        defaultRemarksHint = ((UIEditText) findViewById(R.id.et_remarks)).getHint();

        findViewById(R.id.btn_collect_delivery_confirm).setOnClickListener(this);
    }

    /**
     * 填写发货后，确定后，回调接口
     */
    public interface CollectDeliveryListener {
        /**
         * The listener receives the bound data, the typed quantity, the "date time" text, the
         * remarks and the operate type exactly as the dialog had them at confirm time.
         */
        void onConfirm(CollectDeliveryData data, String number, String time, String remarks, int type);
    }

    //调接口
    private CollectDeliveryListener listener;

    /**
     * The three input fields are only looked up in bindData, so onClick and hideKeyboard depend on
     * bindData having run first.
     */
    private UIEditText numberEdit;
    private UITextView timeView;
    private UIEditText remarksEdit;

    /**
     * 显示时间选择器
     */
    private void showTimePicker(String date) {
        // This is the second picker step; its title shows the date from the first step, and OK
        // appends the time to it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final Calendar calendar = Calendar.getInstance();
        final TimePicker picker = new TimePicker(context);
        picker.setIs24HourView(true);
        // The picker starts at the current hour and minute in 24-hour mode.
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        final String strDate = date;
        builder.setTitle(strDate)
                .setView(picker)
                .setPositiveButton(R.string.str_ok_space, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both values are zero-padded; for example, hour 9 and minute 5 give
                        // "09:05", and the field then reads the date, a space and "09:05".
                        String time = String.format("%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
                        timeView.setText(strDate + " " + time);
                    }
                }).create().show();
    }

    /**
     * 显示日期选择器
     */
    private void showDatePicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final Calendar calendar = Calendar.getInstance();
        final DatePicker datePicker = new DatePicker(context);
        // The picker starts on today's date and has no change listener, so the value is read only
        // when the positive button is pressed.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

        builder.setTitle(R.string.select_date) //设置title
                .setView(datePicker)
                .setPositiveButton(R.string.str_reg_next_step, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DatePicker months are zero-based, so one is added; for example, month 0
                        // on day 7 is written as "-01-07" after the year.
                        String date = String.format("%d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
                        showTimePicker(date);

                        //隐藏键盘
                        hideKeyboard();
                    }
                }).create().show();
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null)
            imm.hideSoftInputFromWindow(timeView.getWindowToken(), 0);
    }

    private UIButton titleButton;
    private CharSequence defaultRemarksTitle;
    private CharSequence defaultRemarksHint;

    /**
     * 绑定视图数据
     */
    public CollectDeliveryDialog bindData(CollectDeliveryData data, int type) {

        this.data = data;
        this.operateType = type;

        // If the type is not 1, 2 or 3, no branch matches and the title button is left empty.
        String title = "";
        //找到视图
        UILinearLayout orderidView = (UILinearLayout) findViewById(R.id.ll_orderid);
        UILinearLayout companyView = (UILinearLayout) findViewById(R.id.ll_company);
        UITextView number = (UITextView) findViewById(R.id.tv_number);
        UITextView time = (UITextView) findViewById(R.id.tv_time);
        UITextView remarks = (UITextView) findViewById(R.id.tv_remarks);
        numberEdit = (UIEditText) findViewById(R.id.et_number);
        timeView = (UITextView) findViewById(R.id.tv_time_content);

        remarksEdit = (UIEditText) findViewById(R.id.et_remarks);

        //判断类型
        orderidView.setVisibility(View.GONE);
        companyView.setVisibility(View.GONE);
        remarks.setText(defaultRemarksTitle);
        remarksEdit.setHint(defaultRemarksHint);
        if(this.operateType == 1){
            //收样操作
            title = context.getString(R.string.collect_delivery_complete_collect);
            //填写内容
            if(AppUtils.parseDoubleSafe(data.getReceive_number()) == 0 || data.getReceive_number().length() == 0){
                //receive_number不存在，使用apply_number
                double a = AppUtils.parseDoubleSafe(data.getApply_number());
                String string = AppUtils.doubleToStringOrEmpty(a);
                numberEdit.setText(string);
            }else{
                numberEdit.setText(data.getReceive_number());
            }
            number.setText(context.getString(R.string.collect_delivery_receive_number_title));
            time.setText(context.getString(R.string.collect_delivery_receive_time_title));
        } else if(this.operateType == 2 ){
            //寄出操作
            title = context.getString(R.string.collect_delivery_complete_delivery);
            //填写内容
            if(AppUtils.parseDoubleSafe(data.getDeliver_number()) == 0 || data.getDeliver_number().length() == 0){
                //deliver_number不存在，使用receive_number
                double a = AppUtils.parseDoubleSafe(data.getReceive_number());
                String string = AppUtils.doubleToStringOrEmpty(a);
                numberEdit.setText(string);
            }else{
                numberEdit.setText(data.getDeliver_number());
            }
            number.setText(context.getString(R.string.collect_delivery_delivery_number_title));
            time.setText(context.getString(R.string.collect_delivery_delivery_time_title));
            //订单号、快递公司信息

            orderidView.setVisibility(View.VISIBLE);
            companyView.setVisibility(View.VISIBLE);
            UITextView orderidText = (UITextView) findViewById(R.id.tv_orderid_content);
            UITextView companyText = (UITextView) findViewById(R.id.tv_company_content);
            orderidText.setText(String.valueOf(this.data.getOrderid()));
            companyText.setText(this.data.getCompany());

        } else if(this.operateType == 3){
            //退回操作
            title = context.getString(R.string.collect_delivery_return);
            //填写内容
            if(AppUtils.parseDoubleSafe(data.getReturn_number()) == 0 || data.getReturn_number().length() == 0){
                //return_number不存在，使用deliver_number
                double a = AppUtils.parseDoubleSafe(data.getDeliver_number());
                String string = AppUtils.doubleToStringOrEmpty(a);
                numberEdit.setText(string);
            }else{
                numberEdit.setText(data.getReturn_number());
            }
            number.setText(context.getString(R.string.collect_delivery_return_number_title));
            time.setText(context.getString(R.string.collect_delivery_return_time_title));
            // A return swaps the remarks label and hint for the return-reason texts, and onClick
            // then requires that field.
            remarks.setText(context.getString(R.string.collect_delivery_return_reason));
            remarksEdit.setHint(context.getString(R.string.collect_delivery_necessary_hint));
        }

        //标题
        titleButton = (UIButton) findViewById(R.id.btn_dialog_title);
        titleButton.setText(title);

        AppUtils.expandTouchArea(timeView);
        //事件
        timeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    showDatePicker();
            }
        });

        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        //返回
        return  this;
    }

    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.btn_collect_delivery_confirm){
            //确认事件
            if(listener == null){
                return;
            }
            // An empty quantity, or one that parses to 0 such as "0" or "0.0", is rejected before
            // the time is checked.
            if(numberEdit.getText().toString().length() == 0 || AppUtils.parseDoubleSafe(numberEdit.getText().toString()) == 0){
                //未填写数量
                Toast.makeText(context, R.string.PLZ_INPUT_NUMBER, Toast.LENGTH_SHORT).show();
            } else if(timeView.getText().toString().length() == 0) {
                //未填写时间
                Toast.makeText(context, R.string.PLZ_INPUT_TIME, Toast.LENGTH_SHORT).show();
            } else if(remarksEdit.getText().toString().length() == 0 && operateType == 3){
                //退回时 ，原因必填
                Toast.makeText(context, R.string.PLZ_INPUT_RETURN_REMARKS, Toast.LENGTH_SHORT).show();
            } else {
                //调回调
                System.out.println("数量：" + numberEdit.getText().toString() + "时间：" + timeView.getText().toString() + "备注：" + remarksEdit.getText().toString());
                // The dialog is dismissed before the callback, so the listener sees it already
                // closed.
                this.dismiss();
                listener.onConfirm(data, numberEdit.getText().toString(), timeView.getText().toString(), remarksEdit.getText().toString(), operateType);
            }

        }
    }
}
