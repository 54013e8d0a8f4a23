/*
 * Hosts the settings screens: SettingActivity is the unanimated bottom screen, and navigate maps
 * action ids to ten screens. Several ids share one screen: two open the time-range screen and four
 * open the web-view screen. Those shared screens receive only an extra, not the action id. For the
 * web-view ids, currentClassName from BaseNavActivity decides whether the shown web view is popped
 * first, so it is replaced rather than stacked.
 */
package com.lornelio.moviebox.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lornelio.moviebox.SettingActivity;
import com.lornelio.moviebox.SettingBetweenTimeActivity;
import com.lornelio.moviebox.SettingConcurrentDownloadActivity;
import com.lornelio.moviebox.SettingGestureActivity;
import com.lornelio.moviebox.SettingGestureLeftRightActivity;
import com.lornelio.moviebox.SettingGestureUpDownActivity;
import com.lornelio.moviebox.SettingInfoActivity;
import com.lornelio.moviebox.SettingStorageLocationActivity;
import com.lornelio.moviebox.SettingUserAgentActivity;
import com.lornelio.moviebox.SettingUserAgentEditActivity;
import com.lornelio.moviebox.SettingWebViewActivity;

public class SettingNavActivity extends BaseNavActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent mainActivity = new Intent(this, SettingActivity.class);
        pushActivity("SettingActivity", mainActivity, false);
    }

    @Override
    public void navigate(int actionId, Intent nextIntent, boolean animated) {
        // Unknown ids fall through the switch and push nothing.
        switch (actionId) {
            // Both ids open the same screen. Only "BetweenTimeType" is forwarded, and it is 0 when
            // absent.
            case 28739:
            case 28740:
            { //설정시간대
                Intent nextActivity = new Intent(this, SettingBetweenTimeActivity.class);
                if (nextIntent != null) {
                    nextActivity.putExtra("BetweenTimeType", nextIntent.getIntExtra("BetweenTimeType", 0));
                }
                pushActivity("SettingBetweenTimeActivity", nextActivity, animated);
            }
            break;
            case 28737:
            { //설정보기
                Intent nextActivity = new Intent(this, SettingInfoActivity.class);
                pushActivity("SettingInfoActivity", nextActivity, animated);
            }
            break;
            case 28745:
            { //설정저장위치
                Intent nextActivity = new Intent(this, SettingStorageLocationActivity.class);
                pushActivity("SettingStorageLocationActivity", nextActivity, animated);
            }
            break;
            case 28738:
            { //설정동시다운로드
                Intent nextActivity = new Intent(this, SettingConcurrentDownloadActivity.class);
                pushActivity("SettingConcurrentDownloadActivity", nextActivity, animated);
            }
            break;
            case 28748:
            { //설정동작설정
                Intent nextActivity = new Intent(this, SettingGestureActivity.class);
                pushActivity("SettingGestureActivity", nextActivity, animated);
            }
            break;
            case 28749:
            { //설정동작실행-위아래
                Intent nextActivity = new Intent(this, SettingGestureUpDownActivity.class);
                pushActivity("SettingGestureUpDownActivity", nextActivity, animated);
            }
            break;
            case 28750:
            { //설정동작실행-좌우
                Intent nextActivity = new Intent(this, SettingGestureLeftRightActivity.class);
                pushActivity("SettingGestureLeftRightActivity", nextActivity, animated);
            }
            break;
            case 28746:
            { //설정사용자대리프로그람
                Intent nextActivity = new Intent(this, SettingUserAgentActivity.class);
                pushActivity("SettingUserAgentActivity", nextActivity, animated);
            }
            break;
            case 28747:
            { //설정사용자대리프로그람편집
                Intent nextActivity = new Intent(this, SettingUserAgentEditActivity.class);
                pushActivity("SettingUserAgentEditActivity", nextActivity, animated);
            }
            break;
            // Four ids share the web-view screen. Type, URL and title come from nextIntent; with
            // no caller intent the screen is pushed with none of them.
            case 28741:
            case 28742:
            case 28744:
            case 28751:
            { //설정웹보기
                Intent nextActivity = new Intent(this, SettingWebViewActivity.class);
                if (nextIntent != null) {
                    int nWebViewType = nextIntent.getIntExtra("WebViewType", 0);
                    String webViewUrl = nextIntent.getStringExtra("WebViewUrl");
                    String webViewTitle = nextIntent.getStringExtra("WebViewTitle");
                    // This check needs a type of exactly 1 and a web view on top. E.g. with the
                    // stack [SettingActivity0, SettingWebViewActivity5], an unanimated pop leaves
                    // [SettingActivity0], and the push below then gives [SettingActivity0,
                    // SettingWebViewActivity6], one web view deep.
                    if (nWebViewType == 1 && !TextUtils.isEmpty(currentClassName) && currentClassName.contains("SettingWebViewActivity")){
                        //현재 페지가 웹보기 페지이면 먼저 이전페지로 복귀
                        popActivity(false);
                    }

                    // A missing type is put as 0, so the replace check above does not run for it
                    // on a later call.
                    nextActivity.putExtra("WebViewType", nWebViewType);
                    nextActivity.putExtra("WebViewUrl", webViewUrl);
                    nextActivity.putExtra("WebViewTitle", webViewTitle);
                }
                pushActivity("SettingWebViewActivity", nextActivity, animated);
            }
            break;
        }
    }
}
