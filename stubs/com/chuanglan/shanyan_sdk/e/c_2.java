// Stand-in for the one-key login SDK's auth page config (a carrier sign-in service): it keeps
// what its builder is given, under the names of the builder's parameters, and shows no page.
package com.chuanglan.shanyan_sdk.e;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class c_2 {
    public final Map<String, Object> values;

    c_2(Map<String, Object> values) {
        this.values = values;
    }

    public static class a_2 {
        private final Map<String, Object> values = new HashMap<>();

        public c_2 a() {
            return new c_2(new HashMap<>(values));
        }

        private a_2 put(Object... namesAndValues) {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                values.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            return this;
        }

        public a_2 a(boolean dialog, int width, int height, int x, int y, boolean bottom) {
            return put("dialog", dialog, "width", width, "height", height, "x", x, "y", y, "bottom", bottom);
        }

        public a_2 b(Drawable background) {
            return put("background", background);
        }

        public a_2 a(String privacyText) {
            return put("privacyText", privacyText);
        }

        public a_2 a(Drawable returnImage) {
            return put("returnImage", returnImage);
        }

        public a_2 j(int returnMargin) {
            return put("returnMargin", returnMargin);
        }

        public a_2 g(int returnWidth) {
            return put("returnWidth", returnWidth);
        }

        public a_2 h(int returnHeight) {
            return put("returnHeight", returnHeight);
        }

        public a_2 a(View view, boolean inTitleBar, boolean finishOnClick, View.OnClickListener listener) {
            return put("view", view, "inTitleBar", inTitleBar, "finishOnClick", finishOnClick, "listener", listener);
        }

        public a_2 c(Drawable logo) {
            return put("logo", logo);
        }

        public a_2 f(int logoOffsetY) {
            return put("logoOffsetY", logoOffsetY);
        }

        public a_2 l(int logoOffsetX) {
            return put("logoOffsetX", logoOffsetX);
        }

        public a_2 p(int privacyOffsetX) {
            return put("privacyOffsetX", privacyOffsetX);
        }

        public a_2 j(boolean numberCentered) {
            return put("numberCentered", numberCentered);
        }

        public a_2 t(int numberOffsetY) {
            return put("numberOffsetY", numberOffsetY);
        }

        public a_2 m(boolean numberCenteredX) {
            return put("numberCenteredX", numberCenteredX);
        }

        public a_2 v(int numberOffsetX) {
            return put("numberOffsetX", numberOffsetX);
        }

        public a_2 I(int loginButtonOffsetY) {
            return put("loginButtonOffsetY", loginButtonOffsetY);
        }

        public a_2 O(int privacyOffsetBottomY) {
            return put("privacyOffsetBottomY", privacyOffsetBottomY);
        }

        public a_2 z(boolean loginButtonCenteredX) {
            return put("loginButtonCenteredX", loginButtonCenteredX);
        }

        public a_2 y(int loginButtonOffsetX) {
            return put("loginButtonOffsetX", loginButtonOffsetX);
        }

        public a_2 B(int loginButtonWidth) {
            return put("loginButtonWidth", loginButtonWidth);
        }

        public a_2 d(String loginButtonText) {
            return put("loginButtonText", loginButtonText);
        }

        public a_2 w(int loginButtonTextSize) {
            return put("loginButtonTextSize", loginButtonTextSize);
        }

        public a_2 d(Drawable loginButtonBackground) {
            return put("loginButtonBackground", loginButtonBackground);
        }

        public a_2 f(Drawable checkedImage) {
            return put("checkedImage", checkedImage);
        }

        public a_2 e(Drawable uncheckedImage) {
            return put("uncheckedImage", uncheckedImage);
        }

        public a_2 a(int checkBoxWidth, int checkBoxHeight) {
            return put("checkBoxWidth", checkBoxWidth, "checkBoxHeight", checkBoxHeight);
        }

        public a_2 H(int checkBoxOffsetRightX) {
            return put("checkBoxOffsetRightX", checkBoxOffsetRightX);
        }

        public a_2 b(int privacyTextSize, int privacyTextColor) {
            return put("privacyTextSize", privacyTextSize, "privacyTextColor", privacyTextColor);
        }

        public a_2 G(int privacyIndent) {
            return put("privacyIndent", privacyIndent);
        }

        public a_2 t(boolean privacyCentered) {
            return put("privacyCentered", privacyCentered);
        }

        public a_2 E(int privacyOffsetY) {
            return put("privacyOffsetY", privacyOffsetY);
        }

        public a_2 k(boolean numberCenteredY) {
            return put("numberCenteredY", numberCenteredY);
        }

        public a_2 w(boolean privacyCenteredToCheckBox) {
            return put("privacyCenteredToCheckBox", privacyCenteredToCheckBox);
        }

        public a_2 c(int privacyBaseColor, int privacyClauseColor) {
            return put("privacyBaseColor", privacyBaseColor, "privacyClauseColor", privacyClauseColor);
        }
    }
}
