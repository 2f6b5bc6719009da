/*
 * Shows a full-screen dialog that lists ad providers by name, with each name opening that
 * provider's privacy policy URL through an ACTION_VIEW intent. A separate text opens privacyUrl,
 * and the back button dismisses the dialog and then notifies its listener. The provider item views
 * are inflated on an io thread and gathered into one list. They are then added on the main thread
 * inside a transition that fades out the progress bar and reveals the scrolling list. Setters must
 * be called before the dialog is shown, and the pending load is cleared when the view is
 * destroyed.
 */
package com.soltavik.games.libraries.ads.consent.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;
import com.nex3z.flowlayout.FlowLayout;
import com.transitionseverywhere.ChangeBounds;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;
import com.soltavik.games.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ProvidersDialogFragment extends AppCompatDialogFragment{

    /**
     * Duration in milliseconds of the transition that reveals the provider list.
     */
    private static final long ANIMATION_TIME = 300L;

    private ImageView appIconView;
    private FlowLayout providersView;
    private ScrollView providersRoot;

    private ViewGroup root;

    private TextView appTitleView;
    private TextView textInfo;
    private TextView learnInfo;
    private TextView backBtn;
    /**
     * A private copy made by setProviders; if it is never set, it is treated as an empty list.
     */
    private List<AdProvider> providers;
    private ProgressBar progressBar;

    private String appTitle;
    private String privacyUrl;
    /**
     * Holds the provider-loading subscription, which onDestroyView clears so that a late result is
     * not added to views that have been torn down.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private OnBackButtonClickListener backButtonClickListener;

    public static ProvidersDialogFragment newInstance() {
        ProvidersDialogFragment fragment = new ProvidersDialogFragment();
        fragment.setArguments(new Bundle());
        // The setters fill fields only, so the instance is kept across configuration changes.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fmt_providers_dialog, container, false);

        findViews(view);
        initializeAppInfo(view.getContext());
        initializeTexts(view.getContext());

        // The Handler is bound to the looper of the thread running onCreateView, so provider
        // loading runs 32 ms later on that thread, after the view has been returned.
        new Handler().postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          initializeProviders(view.getContext());
                                      }
                                  },
                32);

        initializeButtons();

        return view;
    }

    @Override
    public void onDestroyView() {
        // The retained instance outlives its dialog, so closing that dialog must not dismiss it.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();

        compositeDisposable.clear();
    }

    private void findViews(View root) {
        this.root = root.findViewById(R.id.dialog);
        appTitleView = root.findViewById(R.id.title);
        appIconView = root.findViewById(R.id.logo);
        textInfo = root.findViewById(R.id.text_first);
        learnInfo = root.findViewById(R.id.learn_how);
        providersView = root.findViewById(R.id.providers);
        providersRoot = root.findViewById(R.id.scroll_flow);
        backBtn = root.findViewById(R.id.back_button);
        progressBar = root.findViewById(R.id.progress);
    }

    private void initializeTexts(Context context) {
        String prefilledTexts = String.format(context.getString(R.string.rennetec_choice_text), appTitle);
        String learnMoreText = String.format(context.getString(R.string.rennetec_learn_how), appTitle);

        textInfo.setText(prefilledTexts);
        learnInfo.setText(learnMoreText);
    }

    @SuppressWarnings("unchecked")
    private void initializeProviders(final Context context) {
        // With no providers, toList emits an empty list, so the progress bar still fades out and
        // an empty scroll area is shown.
        if (providers == null) {
            providers = new ArrayList<>();
        }
        final ProvidersDialogFragment fragment = this;

        Disposable disposable = Observable.fromIterable(providers)
                .map(provider -> {
                    TextView item = (TextView) LayoutInflater.from(context)
                            .inflate(R.layout.item_provider, fragment.providersView, false);

                    item.setText(provider.getName());

                    // Each item captures its own provider, so a tap opens that provider's policy
                    // URL.
                    item.setOnClickListener(
                            view -> fragment.goToPrivacyPolicy(provider.getPrivacyPolicyUrlString()));

                    return item;
                })
                .subscribeOn(Schedulers.io())
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(views -> {
                    for (View itemView : views) {
                        fragment.providersView.addView(itemView);
                    }

                    // ChangeBounds animates the dialog root as it grows, and Fade.OUT hides the
                    // progress bar.
                    TransitionSet set = new TransitionSet();

                    ChangeBounds changeBounds = new ChangeBounds();
                    changeBounds.addTarget(fragment.root);
                    set.addTransition(changeBounds);

                    Fade fadeOut = new Fade();
                    fadeOut.setMode(Fade.OUT);
                    fadeOut.addTarget(fragment.progressBar);
                    set.addTransition(fadeOut);

                    set.setInterpolator(new AccelerateInterpolator());
                    set.setDuration(ANIMATION_TIME);
                    // beginDelayedTransition must come before the visibility changes below so that
                    // those changes are animated.
                    TransitionManager.beginDelayedTransition(fragment.root, set);

                    fragment.progressBar.setVisibility(View.INVISIBLE);
                    fragment.providersRoot.setVisibility(View.VISIBLE);

                }, Timber::e);

        compositeDisposable.add(disposable);
    }

    private void initializeAppInfo(Context context) {
        Context appContext = context.getApplicationContext();
        appTitle = DialogUtils.getApplicationName(appContext);

        appTitleView.setText(appTitle);

        Bitmap appIcon = DialogUtils.getApplicationIcon(appContext);
        appIconView.setImageBitmap(appIcon);
    }

    private void initializeButtons() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener can show
                // another dialog.
                ProvidersDialogFragment.this.dismiss();
                if (backButtonClickListener != null) {
                    backButtonClickListener.onClick();
                }
            }
        });

        learnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPrivacyPolicy(privacyUrl);
            }
        });
    }

    private void goToPrivacyPolicy(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onResume() {
        super.onResume();
        initializeDialog();
    }

    private void initializeDialog() {
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.dimAmount = 0.7f;
            window.setAttributes(params);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public ProvidersDialogFragment setProviders(List<AdProvider> providers) {
        // Copies the list so that later changes to the caller's list do not change what is shown;
        // a null list throws NullPointerException here.
        this.providers = new ArrayList<>(providers);
        return this;
    }

    public ProvidersDialogFragment setBackButtonListener(OnBackButtonClickListener backButtonListener) {
        this.backButtonClickListener = backButtonListener;
        return this;
    }

    public ProvidersDialogFragment setPrivacyUrl(String url) {
        this.privacyUrl = url;
        return this;
    }

    public interface OnBackButtonClickListener {
        void onClick();
    }
}
