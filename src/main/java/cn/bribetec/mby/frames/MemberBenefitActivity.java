/*
 * Shows the member level screen. It fetches the member's score data, wraps it in MemberScoreData
 * and then fills the progress bars, score numbers, rights text and level image. A score type of 1
 * hides the score bars, info and rights, while the level image still loads. The score-detail tip
 * opens MemberScoreDetailActivity with the member's cusid only after the data has arrived.
 * initViews must run before loadMemberInfo because the callbacks use the view fields it sets.
 */
package cn.bribetec.mby.frames;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.bribetec.base.ui.UIImageView;
import cn.bribetec.base.ui.UITextView;
import cn.bribetec.base.ui.UIView;
import cn.bribetec.mby.MBYApplication;
import cn.bribetec.mby.R;
import cn.bribetec.mby.common.ActivityHelper;
import cn.bribetec.mby.common.ApiClient;
import cn.bribetec.mby.common.AppUtils;
import cn.bribetec.mby.common.DataRequester;
import cn.bribetec.mby.common.HttpModule;
import cn.bribetec.mby.common.NavigationHelper;
import cn.bribetec.mby.data.MemberScoreData;
import cn.bribetec.mby.frames.umbase.UMBaseActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class MemberBenefitActivity extends UMBaseActivity {
    /**
     * Stays null until the score request succeeds.
     */
    private MemberScoreData scoreData;
    private DisplayImageOptions imageOptions;
    private ImageLoader imageLoader;
    private UIImageView levelImage;
    private UIView nowScoreBar; //当前积分比例条
    private UIView nextScoreBar; //下一级积分比例
    private UITextView scoreInfo; //积分信息
    private UITextView rightsContent; //会员权限
    private UITextView scoreDetailTip;  //积分明细

    private void initViews() {
        UIImageView backIcon = (UIImageView) findViewById(R.id.iv_benefit_back);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, which halves the bitmap
        // memory for the level image.
        imageOptions =new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.img_loading)
                .showImageOnFail(R.drawable.img_error)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        imageLoader = ImageLoader.getInstance();

        levelImage = (UIImageView) findViewById(R.id.iv_member_level);
        nowScoreBar = (UIView) findViewById(R.id.uv_member_now_score);
        nextScoreBar = (UIView) findViewById(R.id.uv_member_next_score);
        scoreInfo = (UITextView) findViewById(R.id.tv_score_info);
        rightsContent = (UITextView) findViewById(R.id.tv_member_benefit_content);
        scoreDetailTip = (UITextView) findViewById(R.id.tv_score_detail_tip);
        scoreDetailTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the data arrives are ignored.
                if(scoreData==null)return;
                if(!AppUtils.tryAcquireClick())return;
                Intent intent = new Intent(MemberBenefitActivity.this,MemberScoreDetailActivity.class);
                Bundle b = new Bundle();
                b.putString("STR_MEMBER_CUSID",scoreData.getCusid());
                intent.putExtras(b);
                startActivity(intent);
            }
        });
    }

    /**
     * On a data error, AppUtils.showDialogForCode gets the first chance, and its true result
     * suppresses the toast. Any exception in the success path is caught and logged, so the update
     * steps after the failing one are skipped.
     */
    private void loadMemberInfo() {
        String url = HttpModule.buildScore();
        DataRequester member = new DataRequester(url, new ApiClient.ApiCallback(){

            @Override
            public void onFailure(int statusCode) {
                NavigationHelper.startNetErrorForResult(MemberBenefitActivity.this);
            }

            @Override
            public void onDataError(int code, String error) {
                if(AppUtils.showDialogForCode(MemberBenefitActivity.this,code,error))
                    return;
                Toast.makeText(MemberBenefitActivity.this,error,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, String message, Object data) {

                try {
                    JSONObject json = (JSONObject) data;
                    scoreData = new MemberScoreData(json);
                    updateScoreBars();
                    updateScoreTexts();
                    updateRightsText();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

        });

        member.requestWhenOnline(this);
    }

    /**
     * The full bar is the screen width minus 140 px, split between the current share
     * nowScore/nextScore and the remainder. For a 1080 px screen with 250 of 1000 points, the
     * width is 940, the current bar is 235 and the next bar is 705. The text then shows 750 points
     * to the next level. A nextScore of 0 shows the max-level text with a full current bar and an
     * empty next bar.
     */
    private void updateScoreBars()
    {
        if(scoreData.getCusScoreType()==1)
        {
            //没有积分

            scoreInfo.setVisibility(View.GONE);
            nowScoreBar.setVisibility(View.GONE);
            nextScoreBar.setVisibility(View.GONE);
        }
        else{

            double nowScore = AppUtils.parseDoubleSafe(scoreData.getTotalScore());
            double nextScore = AppUtils.parseDoubleSafe(scoreData.getNextScore());
            int barWidth = getScreenWidth() - 140;
            int nowBarWidth = barWidth;
            int nextBarWidth = 0;
            scoreInfo.setVisibility(View.VISIBLE);
            nowScoreBar.setVisibility(View.VISIBLE);
            nextScoreBar.setVisibility(View.VISIBLE);
            if(nextScore!=0) {
                nowBarWidth=(int)((double)nowBarWidth*(nowScore/nextScore));
                nextBarWidth=(int)((double)barWidth*((nextScore-nowScore)/nextScore));

                String fmtStr = this.getResources().getString(R.string.member_score_fmt_info);
                scoreInfo.setText(String.format(fmtStr,(AppUtils.parseIntSafe(scoreData.getNextScore())-
                                AppUtils.parseIntSafe(scoreData.getTotalScore())),
                        scoreData.getNextLevelName()));
            }
            else
                scoreInfo.setText(this.getResources().getString(R.string.str_member_max_level));
            LinearLayout.LayoutParams layoutNowScore = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
            layoutNowScore.width = nowBarWidth;
            // The fixed height of 16 px replaces the MATCH_PARENT height passed to the
            // constructor.
            layoutNowScore.height = 16;
            LinearLayout.LayoutParams layoutNextScore = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
            layoutNextScore.width =  nextBarWidth;
            layoutNextScore.height = 16;
            nowScoreBar.setLayoutParams(layoutNowScore);
            nextScoreBar.setLayoutParams(layoutNextScore);

        }

        String imageUrl = HttpModule.getMemberImageUrl(scoreData.getLevelIden());
        imageLoader.displayImage(imageUrl,levelImage,imageOptions, AppUtils.getImageListener());

    }


    /**
     * Runs only for score types other than 1. Integer.parseInt throws on non-integer text such as
     * "12.5", and that exception reaches the catch in loadMemberInfo. Parsing and printing also
     * normalises text, so "007" shows as "7".
     */
    private void updateScoreTexts(){

        if(scoreData.getCusScoreType()!=1) {
            UITextView expContent = (UITextView) findViewById(R.id.tv_score_exp_content);
            expContent.setText(String.valueOf(Integer.parseInt(scoreData.getTotalCatOne())));
            UITextView customContent = (UITextView) findViewById(R.id.tv_score_custom_content);
            customContent.setText(String.valueOf(Integer.parseInt(scoreData.getTotalCatTwo())));
            UITextView mainTitle = (UITextView) findViewById(R.id.tv_score_title);
            mainTitle.setText(String.valueOf(Integer.parseInt(scoreData.getTotalScore())));
        }

    }

    private void updateRightsText(){
        if(scoreData.getCusScoreType()==1) {
            rightsContent.setVisibility(View.GONE);
            return;
        }
        rightsContent.setVisibility(View.VISIBLE);
        // String.valueOf shows a null rights name as the text "null".
        rightsContent.setText(String.valueOf(scoreData.getRightsName()));
    }

    public int getScreenWidth() {
        // Uses the application context's window manager, so the width is the default display's
        // full pixel width.
        WindowManager wm = (WindowManager) AppUtils.appContext.getSystemService(AppUtils.appContext.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MBYApplication.addActivity(this);
        ActivityHelper.setup(this);
        setContentView(R.layout.activity_member_benefit);
        initViews();
        loadMemberInfo();
    }

}
