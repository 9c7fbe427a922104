/*
 * Adapts the platform Popup interface onto the static MarblePop API. The constructor starts
 * MarblePop creation and passes its Result to the caller's listener. Each show method wraps the
 * caller's ShowViewListener in a CallbackMarblePop that forwards all four callbacks. Notice calls
 * always report ViewType.NOTICE and web view calls always report ViewType.POPUP, ignoring the
 * viewType MarblePop supplies. Options are pushed through MarblePop setters just before the
 * matching show call, and the stored activity is used only by the exit popup.
 */
package net.zalvovan.m.platform.popup;

import android.app.Activity;
import android.view.View;

import java.util.Map;

import net.zalvovan.m.marblepop.CallbackMarblePop;
import net.zalvovan.m.marblepop.MarblePop;
import net.zalvovan.m.marblepop.MarblePopCreateListener;
import net.zalvovan.m.platform.api.Popup;
import net.zalvovan.m.platform.api.Result;
import net.zalvovan.m.platform.api.listener.CreatePopupListener;

public class PopupImpl implements Popup {

    /**
     * Set once in the constructor and read only by the two showExit overloads.
     */
    Activity activity;

    public PopupImpl(Activity activity, Map<String, String> user, CreatePopupListener listener) {
        this.activity = activity;

        // The wrapper hands the Result from MarblePop creation to the caller's listener unchanged,
        // without inspecting it.
        MarblePopCreateListener marblePopCreateListener = new MarblePopCreateListener() {
            @Override
            public void onCreate(Result result) {
                listener.onCreate(result);
            }
        };

        // Creation is only started here; its outcome reaches the caller later through the wrapper
        // above, not as a return value.
        MarblePop.create(activity, user, marblePopCreateListener);
    }

    @Override
    public void showNotice(ShowViewListener listener) {
        // Overloads without an index delegate with a fixed index of 2.
        showNotice(2, listener);
    }

    @Override
    public void showNotice(NoticeOption option, ShowViewListener listener) {
        showNotice(2, option, listener);
    }

    @Override
    public void showNotice(int index, final ShowViewListener listener) {
        // Every callback discards MarblePop's viewType argument and reports NOTICE, so the caller
        // cannot tell which MarblePop view type fired.
        CallbackMarblePop popupCallback = new CallbackMarblePop() {

            @Override
            public void onOpened(MarblePop.ViewType viewType) {
                listener.onOpened(Popup.ViewType.NOTICE);
            }

            @Override
            public void onFailed(MarblePop.ViewType viewType) {
                listener.onFailed(Popup.ViewType.NOTICE);
            }

            @Override
            public void onClosed(MarblePop.ViewType viewType) {
                listener.onClosed(Popup.ViewType.NOTICE);
            }

            @Override
            public void onRewarded(MarblePop.ViewType viewType) {
                listener.onRewarded(Popup.ViewType.NOTICE);
            }
        };

        MarblePop.showNotice(index, popupCallback);
    }

    @Override
    public void showNotice(int index, NoticeOption option, final ShowViewListener listener) {
        CallbackMarblePop popupCallback = new CallbackMarblePop() {

            @Override
            public void onOpened(MarblePop.ViewType viewType) {
                listener.onOpened(Popup.ViewType.NOTICE);
            }

            @Override
            public void onFailed(MarblePop.ViewType viewType) {
                listener.onFailed(Popup.ViewType.NOTICE);
            }

            @Override
            public void onClosed(MarblePop.ViewType viewType) {
                listener.onClosed(Popup.ViewType.NOTICE);
            }

            @Override
            public void onRewarded(MarblePop.ViewType viewType) {
                listener.onRewarded(Popup.ViewType.NOTICE);
            }
        };

        // A null option skips both setters, and a null title or color skips only its own setter,
        // so partial options are allowed.
        if (option != null) {
            if (option.title != null) {
                MarblePop.setNoticeTitleText(option.title);
            }

            if (option.color != null) {
                MarblePop.setNoticeTitleColor(option.color);
            }
        }

        // The setters above run before this call, so the title text and color are already passed
        // to MarblePop when the notice is shown.
        MarblePop.showNotice(index, popupCallback);
    }

    @Override
    public void showWebView(WebViewType type, WebViewLocation location, ShowViewListener listener) {
        // Maps location to index: EVENT_MENU gives 2, GAME_MAIN gives 1, and any other value,
        // including null, gives 3. For example, GAME_MAIN leads to showWebView(type, 1, listener).
        int index = 3;
        if (location == WebViewLocation.EVENT_MENU) {
            index = 2;
        } else if (location == WebViewLocation.GAME_MAIN) {
            index = 1;
        }

        showWebView(type, index, listener);
    }

    @Override
    public void showWebView(WebViewType type, WebViewLocation location, WebViewOption option, ShowViewListener listener) {
        // Same location-to-index mapping as the overload above, then delegates with the option
        // passed through.
        int index = 3;
        if (location == WebViewLocation.EVENT_MENU) {
            index = 2;
        } else if (location == WebViewLocation.GAME_MAIN) {
            index = 1;
        }

        showWebView(type, index, option, listener);
    }

    @Override
    public void showWebView(WebViewType type, int index, final ShowViewListener listener) {
        // Web view callbacks all report POPUP, whatever viewType MarblePop passes in.
        CallbackMarblePop popupCallback = new CallbackMarblePop() {

            @Override
            public void onOpened(MarblePop.ViewType viewType) {
                listener.onOpened(Popup.ViewType.POPUP);
            }

            @Override
            public void onFailed(MarblePop.ViewType viewType) {
                listener.onFailed(Popup.ViewType.POPUP);
            }

            @Override
            public void onClosed(MarblePop.ViewType viewType) {
                listener.onClosed(Popup.ViewType.POPUP);
            }

            @Override
            public void onRewarded(MarblePop.ViewType viewType) {
                listener.onRewarded(Popup.ViewType.POPUP);
            }
        };

        // FULL_SCREEN is the default; only SUB_SCREEN switches it, so a null type shows full
        // screen.
        MarblePop.WebViewType WEB_VIEW_TYPE = MarblePop.WebViewType.FULL_SCREEN;

        if (type == WebViewType.SUB_SCREEN) {
            WEB_VIEW_TYPE = MarblePop.WebViewType.SUB_SCREEN;
        }

        MarblePop.showWebView(index, WEB_VIEW_TYPE, popupCallback);
    }

    @Override
    public void showWebView(WebViewType type, int index, WebViewOption option, final ShowViewListener listener) {
        CallbackMarblePop popupCallback = new CallbackMarblePop() {

            @Override
            public void onOpened(MarblePop.ViewType viewType) {
                listener.onOpened(Popup.ViewType.POPUP);
            }

            @Override
            public void onFailed(MarblePop.ViewType viewType) {
                listener.onFailed(Popup.ViewType.POPUP);
            }

            @Override
            public void onClosed(MarblePop.ViewType viewType) {
                listener.onClosed(Popup.ViewType.POPUP);
            }

            @Override
            public void onRewarded(MarblePop.ViewType viewType) {
                listener.onRewarded(Popup.ViewType.POPUP);
            }
        };

        MarblePop.WebViewType WEB_VIEW_TYPE = MarblePop.WebViewType.FULL_SCREEN;

        if (type == WebViewType.SUB_SCREEN) {
            WEB_VIEW_TYPE = MarblePop.WebViewType.SUB_SCREEN;
        }

        //webView 기본 이미지 설정
        if (option != null) {
            // A null defaultImage skips the setter. Any enum value other than BLACK or WHITE falls
            // to the default branch and is sent as BLACK.
            if (option.defaultImage != null) {
                switch (option.defaultImage) {
                    case BLACK:
                        MarblePop.setWebViewDefaultImage(MarblePop.WebViewDefaultImage.BLACK);
                        break;
                    case WHITE:
                        MarblePop.setWebViewDefaultImage(MarblePop.WebViewDefaultImage.WHITE);
                        break;
                    default:
                        MarblePop.setWebViewDefaultImage(MarblePop.WebViewDefaultImage.BLACK);
                        break;
                }
            }

            // Text is forwarded only when non-null, independently of whether defaultImage was set.
            if (option.text != null) {
                MarblePop.setWebViewText(option.text);
            }
        }

        // Runs after any option setters, with the same index and screen type logic as the
        // option-less overload.
        MarblePop.showWebView(index, WEB_VIEW_TYPE, popupCallback);
    }

    @Override
    public void showExit(View.OnClickListener listener) {
        MarblePop.showExit(this.activity, listener);
    }

    @Override
    public void showExit(String moreGameLinkUrl, View.OnClickListener listener) {
        // The more-game link URL is handed to MarblePop before the exit popup is shown. The other
        // overload never sets it.
        MarblePop.setExitPopupMoreGameButtonLinkUrl(moreGameLinkUrl);
        MarblePop.showExit(this.activity, listener);
    }

    @Override
    public void closeExit() {
        // Needs no activity, unlike showExit, and forwards straight to MarblePop.
        MarblePop.closeExit();
    }
}
