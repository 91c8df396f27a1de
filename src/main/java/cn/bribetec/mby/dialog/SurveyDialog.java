/*
 * Shows a survey with two groups of check boxes, one built from the products list and one from the
 * majors list, and reports the choices when they are confirmed. The constructor builds the view at
 * once through bindBoxes. The confirm button then checks that each group has at least one choice
 * and shows a tip if not. On success it dismisses the dialog and then calls the listener with both
 * lists.
 */
package cn.bribetec.mby.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.bribetec.mby.R;
import cn.bribetec.mby.controls.CustomCheckBox;

import java.util.ArrayList;
import java.util.List;

public class SurveyDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private SurveyConfirmListener listener;
    /**
     * bindBoxes replaces this with the list obtained from the first check box control, so the
     * initial empty list is not read after construction.
     */
    private List<String> selectedProducts=new ArrayList<String>();
    private List<String> selectedMajors=new ArrayList<String>();

    public SurveyDialog(
        Context context,
        List<String> products,
        List<String> majors,
        int theme,
        SurveyConfirmListener l) {
        super(context, theme);
        this.context = context;
        this.listener = l;

        bindBoxes(products, majors);
    }

    private void bindBoxes(List<String> products, List<String> majors) {
        View contentView =
            LayoutInflater.from(context).inflate(R.layout.dialog_user_survey, null);
        contentView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(contentView);
        ViewGroup vContentOne = (ViewGroup) contentView.findViewById(R.id.rl_survey_products_content);
        ViewGroup vContentTwo = (ViewGroup) contentView.findViewById(R.id.rl_survey_major_content);

        CustomCheckBox checkBoxOne = new CustomCheckBox(getContext());
        checkBoxOne.setCheckBoxs(products);
        // The list is fetched only once, here; onClick reads this same list object and does not
        // ask the control again.
        selectedProducts = checkBoxOne.getSelectedBoxContents();
        vContentOne.addView(checkBoxOne);

        CustomCheckBox checkBoxTwo = new CustomCheckBox(getContext());
        checkBoxTwo.setCheckBoxs(majors);
        selectedMajors = checkBoxTwo.getSelectedBoxContents();
        vContentTwo.addView(checkBoxTwo);

        findViewById(R.id.btn_survey_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_survey_confirm:
                // With no listener, the confirm button does nothing and the dialog stays open.
                if (listener == null) return;
                // Products are checked before majors, so when both are empty only SURVEY_TIP1 is
                // shown.
                if (selectedProducts.size() == 0) {
                    Toast.makeText(context, R.string.SURVEY_TIP1, Toast.LENGTH_SHORT).show();
                } else if (selectedMajors.size() == 0) {
                    Toast.makeText(context, R.string.SURVEY_TIP2, Toast.LENGTH_SHORT).show();
                } else {
                    // dismiss runs before onConfirm, so the listener is called with the dialog
                    // already closed.
                    dismiss();
                    listener.onConfirm(selectedProducts, selectedMajors);
                }
                break;
        }
    }

    public interface SurveyConfirmListener{


        void onConfirm(List<String> products, List<String> majors);

    }
}
