/*
 * Shows one text input per configured bug reporting category and collects what the user types. On
 * the send action it validates mandatory entries, appends the answers to the current bug's
 * description and submits the bug. Text watchers mirror typed text into the values array, indexed
 * in step with extraFields, and both validation and appending read from that array. After
 * submitting, it either pops the back stack and shows a success screen or finishes the activity.
 */
package com.instabug.library.bugreporting.extrafields;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.instabug.library.R;
import com.instabug.library.bugreporting.BugReportingManager;
import com.instabug.library.bugreporting.model.ExtraField;
import com.instabug.library.bugreporting.ui.PostSubmitFragment;
import com.instabug.library.core.ui.ToolbarFragment;
import com.instabug.library.listeners.SimpleTextWatcher;
import com.instabug.library.settings.InstabugSettings;

import java.util.List;

public class ExtraFieldsFragment extends ToolbarFragment {

    private String title;

    /**
     * Filled in addExtraFields from the settings; values[i] holds the latest text of the input for
     * extraFields.get(i), or null if that input was never edited.
     */
    List<ExtraField> extraFields;
    private String[] values;

    public static ExtraFieldsFragment newInstance(String title) {
        Bundle args = new Bundle();
        args.putString("title", title);
        ExtraFieldsFragment extraFieldsFragment = new ExtraFieldsFragment();
        extraFieldsFragment.setArguments(args);
        return extraFieldsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        title = getArguments().getString("title");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.instabug_lyt_extra_fields;
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        // Back and send icons replace the toolbar buttons. The send icon is tinted with the
        // configured primary color through SRC_IN, which keeps the icon's shape and replaces its
        // color.
        secondaryActionButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.instabug_ic_back));
        primaryActionButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.instabug_ic_send));
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(InstabugSettings.getInstance().getPrimaryColorValue(), PorterDuff.Mode.SRC_IN);
        primaryActionButton.setColorFilter(colorFilter);

        addExtraFields();
    }

    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    protected void onPrimaryAction() {
        // Nothing is submitted while a mandatory field is empty. The description is extended
        // before submitBug runs, and navigation happens only after the submit.
        if (validateRequiredFields()) {
            appendToDescription();
            BugReportingManager.getInstance().submitBug(getContext());
            navigateAfterSubmit();
        }
    }

    @Override
    protected void onSecondaryAction() {

    }

    private void addExtraFields() {
        extraFields = InstabugSettings.getInstance().getBugReportingCategories();
        // Sized once to the category count; the loop below creates one input per category in the
        // same order.
        values = new String[extraFields.size()];

        LinearLayout container = (LinearLayout) findViewById(R.id.linearLayout);

        for (int i = 0; i < extraFields.size(); i++) {
            // Copied into a final local so each watcher writes to its own slot of values.
            final int finalI = i;

            EditText editText = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.instabug_lyt_extra_field, container, false);
            editText.setHint(extraFields.get(i).getLabel());
            editText.addTextChangedListener(new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    values[finalI] = editable.toString();
                }
            });
            container.addView(editText);
        }
    }

    /**
     * With the success screen enabled, back stack entries are popped and the container's content
     * is replaced by PostSubmitFragment; otherwise the hosting activity is closed.
     */
    public void navigateAfterSubmit() {
        if (InstabugSettings.getInstance().isSuccessScreenEnabled()) {
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getFragmentManager().beginTransaction()
                .replace(R.id.instabug_fragment_container, new PostSubmitFragment())
                .commit();
        } else {
            getActivity().finish();
        }
    }


    /*
     * add or extend current bug description to form:
    <Original description>
    <Extra field 1>:
    <contents>
    <Extra field 2>:
    <contents>
     *
     */
    public void appendToDescription() {
        // Relies on the manager still holding a bug. A null description starts from an empty
        // builder.
        String oldDescription = BugReportingManager.getInstance().getBug().getDescription();
        StringBuilder sb = new StringBuilder();
        if (oldDescription != null) sb.append(oldDescription);

        for (int i = 0; i < values.length; i++) {
            // Inputs that were never edited or were emptied are left out entirely, label included.
            if (values[i] != null && !values[i].isEmpty()) {
                // A newline separates each block from the text before it but is never added at the
                // very start; e.g. description "Crash" plus field "Build" with "42" gives
                // "Crash\nBuild:\n42", and with no description gives "Build:\n42".
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(extraFields.get(i).getLabel());
                sb.append(":");
                sb.append("\n");
                sb.append(values[i]);
            }
        }

        BugReportingManager.getInstance().getBug().setDescription(sb.toString());
    }

    /*
     * check that all required field is filled
     */
    public boolean validateRequiredFields() {
        // Stops at the first empty mandatory field in display order and shows a toast naming its
        // label; later fields are not checked.
        for (int i = 0; i < values.length; i++) {
            ExtraField field = extraFields.get(i);
            String value = values[i];
            if (field.isMandatory() && (value == null || value.isEmpty())) {
                String msg = getString(
                    R.string.instabug_err_invalid_extra_field,
                    field.getLabel()
                );
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }


}
