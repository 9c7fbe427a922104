/*
 * Declares the popup contract a game calls to show an exit dialog, a notice or a web view. Options
 * for notices and web views are built through nested builders. Results come back through
 * ShowViewListener, tagged with a ViewType. Web views are placed either by a WebViewLocation or by
 * a plain int.
 */
package net.zalvovan.m.platform.api;

import android.view.View;

public interface Popup {
    /**
     * These int codes overlap: EVENT_MENU and INGAME are both 2, and GAME_MAIN and INTRO are both
     * 1, so a receiver cannot tell them apart by value. GAME_MAIN, EVENT_MENU and ETC_MENU equal
     * the WebViewLocation ordinals plus one.
     */
    int ETC_MENU = 3;
    int EVENT_MENU = 2;
    int GAME_MAIN = 1;
    int INGAME = 2;
    int INTRO = 1;

    void closeExit();

    void showExit(View.OnClickListener onClickListener);

    void showExit(String str, View.OnClickListener onClickListener);

    void showNotice(int i, NoticeOption noticeOption, ShowViewListener showViewListener);

    void showNotice(int i, ShowViewListener showViewListener);

    void showNotice(NoticeOption noticeOption, ShowViewListener showViewListener);

    void showNotice(ShowViewListener showViewListener);

    void showWebView(WebViewType webViewType, int i, ShowViewListener showViewListener);

    void showWebView(WebViewType webViewType, int i, WebViewOption webViewOption, ShowViewListener showViewListener);

    void showWebView(WebViewType webViewType, WebViewLocation webViewLocation, ShowViewListener showViewListener);

    void showWebView(WebViewType webViewType, WebViewLocation webViewLocation, WebViewOption webViewOption, ShowViewListener showViewListener);

    /**
     * Can only be created through Builder, because the constructor is private. Any field that is
     * never set stays null. The fields are public and not final, so they can still be changed
     * after build.
     */
    public static class NoticeOption {
        public String color;
        public String title;

        private NoticeOption(Builder builder) {
            this.title = builder.title;
            this.color = builder.color;
        }

        /**
         * Each setter returns the builder for chaining, and a repeated call keeps the last value.
         * build copies the current values into a new NoticeOption, so one builder can produce
         * several options.
         */
        public static class Builder {
            private String color;
            private String title;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setTitleColor(String color) {
                this.color = color;
                return this;
            }

            public NoticeOption build() {
                return new NoticeOption(this);
            }
        }
    }

    /**
     * Built like NoticeOption through its private constructor. An unset defaultImage or text stays
     * null.
     */
    public static class WebViewOption {
        public WebViewDefaultImage defaultImage;
        public String text;

        private WebViewOption(Builder builder) {
            this.defaultImage = builder.defaultImage;
            this.text = builder.text;
        }

        public static class Builder {
            private WebViewDefaultImage defaultImage;
            private String text;

            public Builder setDefaultImage(WebViewDefaultImage defaultImage) {
                this.defaultImage = defaultImage;
                return this;
            }

            public Builder setText(String text) {
                this.text = text;
                return this;
            }

            public WebViewOption build() {
                return new WebViewOption(this);
            }
        }
    }

    /**
     * Each callback receives the ViewType that raised it, so one listener can serve both notices
     * and popups.
     */
    public interface ShowViewListener {
        void onClosed(ViewType viewType);

        void onFailed(ViewType viewType);

        void onOpened(ViewType viewType);

        void onRewarded(ViewType viewType);
    }

    public enum ViewType {
        NOTICE,
        POPUP
    }

    public enum WebViewDefaultImage {
        BLACK,
        WHITE
    }

    /**
     * Declaration order gives ordinals 0, 1 and 2, matching the int constants 1, 2 and 3 minus
     * one.
     */
    public enum WebViewLocation {
        GAME_MAIN,
        EVENT_MENU,
        ETC_MENU
    }

    public enum WebViewType {
        FULL_SCREEN,
        SUB_SCREEN
    }
}
