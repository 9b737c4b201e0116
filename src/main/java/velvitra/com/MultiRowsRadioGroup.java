/*
 * Lets radio buttons nested inside row layouts act as one single-choice group. When a ViewGroup
 * row is added directly to this group, the hierarchy listener gathers every RadioButton under it
 * at any depth, gives each an id, and routes its checked events to check, where RadioGroup
 * unchecks the previous choice. Rows removed again lose those listeners.
 */
package velvitra.com;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class MultiRowsRadioGroup extends RadioGroup {

    /**
     * True while super.check runs; nested calls to check return at once.
     */
    private boolean checking = false;

    public MultiRowsRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        installHierarchyListener();
    }

    private ArrayList<RadioButton> findRadioButtons(ViewGroup root) {

        // A null root yields an empty list.
        if (root == null) return new ArrayList<>();

        ArrayList<RadioButton> buttons = new ArrayList<>();
        collectRadioButtons(root, buttons);
        return buttons;
    }

    /**
     * Depth-first walk, so buttons are collected in layout order.
     */
    private void collectRadioButtons(ViewGroup parent, ArrayList<RadioButton> buttons) {
        final int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = parent.getChildAt(i);
            if (child instanceof RadioButton) {
                buttons.add((RadioButton) child);
            } else if (child instanceof ViewGroup) {
                collectRadioButtons((ViewGroup) child, buttons);
            }
        }
    }

    private void installHierarchyListener() {
        setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // Only rows added straight into this group are handled, and only the buttons they
                // hold at that moment; RadioButton children added directly are skipped by this
                // listener.
                if (parent == MultiRowsRadioGroup.this && child instanceof ViewGroup) {
                    // Loop through the radio buttons within the added row
                    for (RadioButton radioButton : findRadioButtons((ViewGroup) child)) {
                        int id = radioButton.getId();
                        // check needs a real id, so unset ids get a generated one.
                        if (id == View.NO_ID) {
                            id = View.generateViewId();
                            radioButton.setId(id);
                        }
                        // A button already checked in the layout becomes the group's selection.
                        if (radioButton.isChecked()) {
                            check(id);
                        }
                        radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if (isChecked) {
                                    // Detached while check runs so the checked-state changes it
                                    // causes cannot call back into this listener.
                                    radioButton.setOnCheckedChangeListener(null);
                                    check(buttonView.getId());
                                    radioButton.setOnCheckedChangeListener(this);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if (parent == MultiRowsRadioGroup.this && child instanceof ViewGroup) {
                    for (RadioButton radioButton : findRadioButtons((ViewGroup) child)) {
                        radioButton.setOnCheckedChangeListener(null);
                    }
                }
            }
        });
    }

    @Override
    public void check(int checkedId) {
        if (checking) return;
        checking = true;
        super.check(checkedId);
        checking = false;
    }
}
