/*
 * Shows a dialog where the user pastes a color setting as JSON text, checks that the text parses
 * as a ColorSetting, and broadcasts the raw text as an OnNewInputColorHexEvent before closing.
 * onCreateView inflates the layout, fills activity from the host if no activity was passed, and
 * hands the view to init, which wires every listener. The send button is enabled only while the
 * field holds non-blank text, and this is checked again after every edit. Any exception in the
 * send handler, parsing included, is logged and shown as an error toast, and the dialog stays open
 * so the text can be corrected.
 */
package com.nortazo.tamarind.ui.activity.backgroundsetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.nortazo.tamarind.MainActivity;
import com.nortazo.tamarind.R;
import com.nortazo.tamarind.model.ColorSetting;
import com.nortazo.tamarind.model.event.OnNewInputColorHexEvent;
import com.nortazo.tamarind.ui.common.EventBusUtils;
import com.nortazo.tamarind.utils.AlphaAnimationUtils;
import com.nortazo.tamarind.utils.AppToast;
import com.nortazo.tamarind.utils.JsonUtils;
import com.nortazo.tamarind.utils.LangUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import org.apache.commons.lang3.StringUtils;

public class InputColorHexDialog extends DialogFragment {
    private View root;
    private LinearLayout layoutClose;
    private LinearLayout layoutSendParent;
    private LinearLayout layoutNotice;
    private TextView txtNotice;
    private AlertDialog progressDialog;
    private LinearLayout layoutSend;
    private TextInputLayout txtColorHex;
    /**
     * Used for the error toast and for hiding the keyboard; it stays null until onCreateView when
     * the no-argument constructor was used.
     */
    private Activity activity;

    /**
     * Leaves activity unset; it is filled from the host activity when the view is created.
     */
    public InputColorHexDialog(){}

    /**
     * The given activity takes priority over the host activity, because onCreateView fills the
     * field only when it is still null.
     */
    public InputColorHexDialog(Activity activity){
        super();
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_input_color_hex, container, false);
        // Covers the no-argument constructor, which leaves the field unset.
        if (activity == null) {
            activity = getActivity();
        }
        init(root);

        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature has to run before the dialog's content is set, so it comes first, ahead
        // of sizing the window.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // A transparent window background leaves only the inflated layout's own background
        // visible, centred at full width.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    private void init(View v){
        layoutSend = v.findViewById(R.id.layoutSend);
        layoutSendParent = v.findViewById(R.id.layoutSendParent);
        layoutClose = v.findViewById(R.id.layoutClose);
        layoutNotice = v.findViewById(R.id.layoutNotice);
        txtNotice = v.findViewById(R.id.txtNotice);
        txtColorHex = v.findViewById(R.id.txtColorHex);

        // Sets the starting button state from whatever text the field holds when the view is
        // built.
        checkButtonStatus();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });

        // The notice is looked up by resource name through the static MainActivity instance rather
        // than this dialog's activity, and is rendered as compact HTML so markup in the string
        // shows as formatting.
        String noticeMsg = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_background_setting_input_color_hex_notice");
        txtNotice.setText(Html.fromHtml(noticeMsg, Html.FROM_HTML_MODE_COMPACT));

        txtColorHex.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluates the send button after each change, so clearing the field disables
                // it again straight away.
                checkButtonStatus();
            }
        });

        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlphaAnimationUtils.start(v);

                        // The raw text, not the parsed object, is what gets posted; the parse
                        // result serves only as a check that the text is valid.
                        String newColorHex = txtColorHex.getEditText().getText().toString();
                        // Parsing fails for input that is not a valid color setting
                        ColorSetting newColorSetting = JsonUtils.jsonToObject(newColorHex, new TypeToken<ColorSetting>() {
                        });

                        OnNewInputColorHexEvent e = new OnNewInputColorHexEvent(newColorHex);
                        EventBusUtils.post(e);

                        // The keyboard is hidden before dismissing so it does not stay open over
                        // the screen underneath.
                        clearFocus();
                        dismiss();
                } catch (Exception e){
                    Log.w("TAMARIND", "Unexpected error: " + e.getMessage(), e);
                    AppToast.showDialog(activity, "title_background_setting_input_color_hex_error", CuteToast.ERROR);
                }
            }
        });

    }

    /**
     * isNotBlank treats whitespace-only input such as "   " as empty, so that input leaves the
     * button gray and not clickable. The parent row is made visible on every call, whichever state
     * applies.
     */
    private void checkButtonStatus(){
        String input = txtColorHex.getEditText().getText().toString();
        if (StringUtils.isNotBlank(input)){
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        } else {
            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
        }

        layoutSendParent.setVisibility(View.VISIBLE);
    }

    private void clearFocus(){
        // Runs on the UI thread because it touches the keyboard and view focus; any failure is
        // printed and otherwise ignored.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtColorHex.getWindowToken(), 0);
                    txtColorHex.clearFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds nothing beyond the default dismiss handling.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }
}
