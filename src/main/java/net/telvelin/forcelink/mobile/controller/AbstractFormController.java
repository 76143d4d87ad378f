package net.telvelin.forcelink.mobile.controller;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.util.Button;
import net.telvelin.forcelink.mobile.util.Command;
import net.telvelin.forcelink.mobile.util.Labels;

/**
 * Base of the form screens: the subclass appends its fields in initialize, in order, into the
 * layout's form container, and the submit button calls onSubmit.
 */
public abstract class AbstractFormController extends AbstractController {

    private static final String TAG = "AbstractFormController";

    /** The container the fields go into; null in a layout without one (LoginController). */
    protected ViewGroup form;

    /** The form's submit command: item commands and the options menu submit with it. */
    public final Command submit = new Command(Labels.get("SUBMIT"), "ok", 0);
    protected Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        blueBlockTitle = findViewById(R.id.header_title);
        blueBlockSubtitle = findViewById(R.id.header_desc);
        form = findViewById(R.id.formContainer);
        initialize(savedInstanceState);
        postInit();
    }

    public abstract void onSubmit();

    /** Adds a field (any form widget) below the ones already added. */
    public void append(View view) {
        if (form == null) {
            debug("no form container in this layout, not adding " + view);
            return;
        }
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        form.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Adds a line of text (HTML allowed). */
    public void append(String text) {
        TextView textView = new TextView(this);
        textView.setText(Html.fromHtml(text == null ? "" : text));
        int padding = (int) getResources().getDimension(R.dimen.alertDialogPadding);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        append(textView);
    }

    /**
     * Adds the submit button (submitButton), which calls onSubmit. With addAsCommand the submit
     * command is also offered in the options menu.
     */
    protected void addSubmitButton(boolean addAsCommand) {
        submitButton = new Button(this, submit.getLabel());
        submitButton.setId(R.id.submitButton);
        submitButton.setOnClickListener(v -> onSubmit());
        append(submitButton);
        if (addAsCommand) addCommand(submit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (submit.equals(getCommandAt(item.getItemId())) && (getMenu() == null || getMenu() == 0)) {
            onSubmit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
