/*
 * Shows a full-screen consent dialog with the app's name and icon, a text whose second sentence
 * links to the providers dialog, and up to three buttons. The chained setters store listeners, the
 * provider count and the button order in fields, and onCreateView reads them, so they must be
 * called before the dialog is shown. Each visible button runs its listener and then dismisses the
 * dialog, while the back key runs the personalized listener and then dismisses. The button text
 * and listener come from the same id through getButtonText and getButtonListener.
 */
package com.soltavik.games.libraries.ads.consent.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltavik.games.R;
import com.soltavik.games.libraries.ads.consent.AdConsent;

import java.util.ArrayList;
import java.util.List;

public class ConsentDialogFragment extends AppCompatDialogFragment {

    /**
     * Button ids used by setOrder; getButtonListener and getButtonText map each one to a listener
     * and a string resource, and any other value gives null and -1.
     */
    public static final int PERSONALIZED = 1;
    public static final int NON_PERSONALIZED = 2;
    public static final int PAY = 3;

    private OnButtonClickListener personalizedListener;
    private OnButtonClickListener nonPersonalizedListener;
    private OnButtonClickListener payButtonListener;

    private String providersNumber;
    /**
     * Stays null until setOrder runs; initializeButtons then falls back to PERSONALIZED,
     * NON_PERSONALIZED, PAY.
     */
    private List<Integer> btnsOrder;

    private TextView appTitleView;
    private ImageView appIconView;
    private TextView secondLine;
    private TextView firstBtn;
    private TextView secondBtn;
    private TextView thirdBtn;

    /**
     * Written by initializeAppInfo and read by initializeTexts, so the app info must be set up
     * before the texts.
     */
    private String appTitle;

    /**
     * Configure the instance through the chained setters before it is shown. The listeners and
     * settings live only in fields, not in the arguments Bundle, so the instance is retained
     * across configuration changes such as a rotation.
     */
    public static ConsentDialogFragment newInstance() {
        ConsentDialogFragment fragment = new ConsentDialogFragment();
        fragment.setArguments(new Bundle());
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fmt_consent_dialog, container, false);

        // The views must be found first because every later step writes into them, and
        // initializeAppInfo must run before initializeTexts so that appTitle is filled.
        findViews(view);
        initializeAppInfo(view.getContext());
        initializeTexts(view.getContext());
        initializeButtons();

        return view;
    }

    private void initializeButtons() {
        if (btnsOrder == null) {
            btnsOrder = getDefaultBtnsOrder();
        }
        // Both setOrder and the default order hold exactly three ids, so all three array slots are
        // filled.
        Integer[] itemsArray = new Integer[3];
        btnsOrder.toArray(itemsArray);

        // Slot i of the order picks button i; for example, setOrder(PAY, PERSONALIZED,
        // NON_PERSONALIZED) puts the pay text and listener on the first button.
        OnButtonClickListener firstBtnListener = getButtonListener(itemsArray[0]);
        // A button with no listener is hidden (GONE) and gets no text, so leaving a setter uncalled
        // or passing an unknown id removes that option.
        if (firstBtnListener != null) {
            firstBtn.setText(getButtonText(itemsArray[0]));
            firstBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before dismiss, so it acts while the dialog is still
                    // attached.
                    firstBtnListener.onClick();
                    ConsentDialogFragment.this.dismiss();
                }
            });
        } else {
            firstBtn.setVisibility(View.GONE);
        }

        OnButtonClickListener secondBtnListener = getButtonListener(itemsArray[1]);
        if (secondBtnListener != null) {
            secondBtn.setText(getButtonText(itemsArray[1]));
            secondBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    secondBtnListener.onClick();
                    ConsentDialogFragment.this.dismiss();
                }
            });
        } else {
            secondBtn.setVisibility(View.GONE);
        }

        OnButtonClickListener thirdBtnListener = getButtonListener(itemsArray[2]);
        if (thirdBtnListener != null) {
            thirdBtn.setText(getButtonText(itemsArray[2]));
            thirdBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    thirdBtnListener.onClick();
                    ConsentDialogFragment.this.dismiss();
                }
            });
        } else {
            thirdBtn.setVisibility(View.GONE);
        }
    }

    private OnButtonClickListener getButtonListener(int btnId) {
        switch (btnId) {
            case PERSONALIZED:
                return personalizedListener;
            case NON_PERSONALIZED:
                return nonPersonalizedListener;
            case PAY:
                return payButtonListener;
            default:
                return null;
        }
    }

    private void findViews(View root) {
        appTitleView = root.findViewById(R.id.title);
        appIconView = root.findViewById(R.id.logo);
        secondLine = root.findViewById(R.id.text_second);
        firstBtn = root.findViewById(R.id.first_button);
        secondBtn = root.findViewById(R.id.second_button);
        thirdBtn = root.findViewById(R.id.third_button);
    }

    private void initializeTexts(Context context) {

        String oldLine = String.format(context.getString(R.string.rennetec_second_line_text), appTitle);
        String linkLine = String.format(context.getString(R.string.rennetec_learn_how_line_text), appTitle, providersNumber);

        StringBuilder line = new StringBuilder();
        // A single space joins the two sentences, which is why the link starts at oldLine.length()
        // + 1.
        line.append(oldLine).append(" ").append(linkLine);

        // For example, a 40-character oldLine makes the link cover indices 41 up to the end of the
        // joined text.
        Spannable secondLineSpannable = initializeProvidersLink(line.toString(), oldLine.length() + 1, line.length(), context);

        secondLine.setText(secondLineSpannable);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps, and the transparent
        // highlight hides the tap background.
        secondLine.setMovementMethod(LinkMovementMethod.getInstance());
        secondLine.setHighlightColor(Color.TRANSPARENT);
    }

    private void initializeAppInfo(Context context) {
        Context appContext = context.getApplicationContext();
        appTitle = DialogUtils.getApplicationName(appContext);
        appTitleView.setText(appTitle);

        Bitmap appIcon = DialogUtils.getApplicationIcon(appContext);
        appIconView.setImageBitmap(appIcon);
    }

    private Spannable initializeProvidersLink(String text, int linkTextStartPos, int linkTextEndPos, Context context) {
        SpannableString link = new SpannableString(text);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Hands this fragment's FragmentManager to AdConsent so it can show the providers
                // dialog, while this dialog stays open.
                AdConsent.get().goToProvidersDialog(getFragmentManager());
            }
        };

        // Both spans cover the same range, so the colored text is exactly the part that reacts to
        // taps.
        link.setSpan(clickableSpan, linkTextStartPos, linkTextEndPos, 0);
        link.setSpan(new ForegroundColorSpan(
                context.getResources().getColor(R.color.rennetec_primaryColor)), linkTextStartPos, linkTextEndPos, 0);

        return link;
    }

    @Override
    public void onDestroyView() {
        // The retained instance outlives its dialog, so closing that dialog must not dismiss it.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window attributes are applied in onResume, when the dialog window exists, and they
        // are reapplied on every resume.
        initializeDialog();
    }

    private void initializeDialog() {
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // The window fills the screen with a transparent background, so the layout decides the
            // visible shape while content behind is dimmed to 70%.
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.dimAmount = 0.7f;
            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public ConsentDialogFragment setPersonalizedButtonListener(OnButtonClickListener personalizedListener) {
        this.personalizedListener = personalizedListener;
        return this;
    }

    public ConsentDialogFragment setNonPersonalizedButtonListener(OnButtonClickListener nonPersonalizedListener) {
        this.nonPersonalizedListener = nonPersonalizedListener;
        return this;
    }

    public ConsentDialogFragment setProvidersNumber(int providersNumber) {
        this.providersNumber = String.valueOf(providersNumber);
        return this;
    }

    public ConsentDialogFragment setPayButtonListener(OnButtonClickListener payButtonListener) {
        this.payButtonListener = payButtonListener;
        return this;
    }

    /**
     * Duplicate ids are accepted: setOrder(PAY, PAY, PAY) shows three pay buttons that all call
     * the same listener.
     */
    public ConsentDialogFragment setOrder(int firstBtnId, int secondBtnId, int thirdBtnId) {
        btnsOrder = new ArrayList<>();
        btnsOrder.add(firstBtnId);
        btnsOrder.add(secondBtnId);
        btnsOrder.add(thirdBtnId);

        if (btnsOrder.size() != 3) {
            throw new RuntimeException("Invalid order's size");
        }

        return this;
    }

    private List<Integer> getDefaultBtnsOrder() {
        ArrayList<Integer> order = new ArrayList<>();
        order.add(PERSONALIZED);
        order.add(NON_PERSONALIZED);
        order.add(PAY);

        return order;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overrides the back key so that it counts as the personalized choice; if no personalized
        // listener is set, back only dismisses.
        return new AppCompatDialog(getContext(), getTheme()) {

            @Override
            public void onBackPressed() {
                if (personalizedListener != null) {
                    personalizedListener.onClick();
                }
                ConsentDialogFragment.this.dismiss();
            }
        };
    }

    /**
     * Returns a string resource id that is passed to TextView.setText(int).
     */
    private int getButtonText(int btnId) {
        switch (btnId) {
            case PERSONALIZED:
                return R.string.rennetec_ok_btn;
            case NON_PERSONALIZED:
                return R.string.rennetec_no_btn;
            case PAY:
                return R.string.rennetec_pay_btn;
        }
        // Unknown ids have no string resource; their button has no listener and is hidden.
        return -1;
    }

    /**
     * Callback for one dialog choice; the dialog dismisses itself right after calling it.
     */
    public interface OnButtonClickListener {
        void onClick();
    }
}
