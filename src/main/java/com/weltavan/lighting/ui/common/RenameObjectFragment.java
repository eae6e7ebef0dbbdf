/*
 * Lets the user edit the "name" field of a ParseObject passed in the arguments: the current name
 * is prefilled, and on save the trimmed, non-empty text is put on the object, optionally saved
 * with saveEventually, and an empty Bundle is passed to setFragmentResult with code -1 before pop() is called.
 */
package com.weltavan.lighting.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltavan.lighting.R;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.parse.ParseObject;

/**
 * Fragment to rename the object.
 */

public class RenameObjectFragment extends BaseFragment {
    private ParseObject parseObject;
    private String newName;
    private boolean saveImmediately;
    @BindView(R.id.title_txt)
    TextView titleView;
    @BindView(R.id.txt_new_name)
    EditText newNameText;

    /**
     * The object travels as a Parcelable in the arguments, and saveImmediately decides whether
     * rename saves it or leaves saving to the caller.
     */
    public static RenameObjectFragment newInstance(ParseObject object, boolean saveImmediately) {
        RenameObjectFragment fragment = new RenameObjectFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("object", object);
        arguments.putBoolean("saveImmediately", saveImmediately);
        fragment.setArguments(arguments);
        return fragment;
    }

    @OnClick
    void rename() {
        // Hides the soft keyboard for the focused view, if there is one, before validating.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    0);

        }
        if (validateName()) {
            parseObject.put("name", newName);
            if (saveImmediately) {
                // saveEventually queues the save in the Parse SDK; when saveImmediately is false
                // the object is only changed in memory.
                parseObject.saveEventually();
            }
            setFragmentResult(-1, new Bundle());
            pop();
        }
    }

    private boolean validateName() {
        boolean valid = true;
        // Trimming turns "  Kitchen " into "Kitchen" and an all-space entry into an empty string,
        // which shows the required-name error and stops the rename.
        newName = newNameText.getText().toString().trim();
        if (newName.isEmpty()) {
            newNameText.setError(getString(R.string.name_required));
            valid = false;
        } else {
            newNameText.setError(null);
        }
        return valid;
    }

    @Override
    protected void loadData() {
        // Runs after initViews in onViewCreated; parseObject has already been set by onCreate at this point.
        newName=parseObject.getString("name");
        newNameText.setText(newName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        parseObject = arguments.getParcelable("object");
        saveImmediately = arguments.getBoolean("saveImmediately");

    }

    @Override
    protected void initViews() {
        titleView.setText(R.string.rename);

    }

    @Override
    protected void initArguments() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_rename;
    }
}
