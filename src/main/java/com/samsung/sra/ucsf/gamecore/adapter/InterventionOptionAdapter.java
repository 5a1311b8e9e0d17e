package com.samsung.sra.ucsf.gamecore.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.sra.ucsf.gamecore.data.InterventionFollowUpOption;
import com.samsung.sra.ucsf.gamecore.widget.InterventionItemListView;

/**
 * In single-select mode a click unchecks the previously clicked option. In multi-select it is only
 * unchecked if it is a single-selection option.
 */
public class InterventionOptionAdapter extends RecyclerView.Adapter {

    private final InterventionFollowUpOption[] options;
    private final boolean multiSelect;
    private final Listener listener;
    private final View.OnFocusChangeListener focusListener;

    /**
     * Position of the last clicked option, -1 before any click. It changes only on clicks, not
     * when options change.
     */
    private int selectedPosition = -1;

    public interface Listener {
        void onDescriptionChanged(InterventionFollowUpOption option, String description);
        void onCheckedChanged(InterventionFollowUpOption option, boolean checked);
    }

    public InterventionOptionAdapter(InterventionFollowUpOption[] options, boolean multiSelect,
                                     @NonNull View.OnFocusChangeListener focusListener,
                                     @NonNull Listener listener) {
        this.options = options;
        this.multiSelect = multiSelect;
        this.focusListener = focusListener;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        InterventionItemListView v = new InterventionItemListView(parent.getContext());
        v.setOnFocusChangeListener(focusListener);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, int position) {
        ((ItemViewHolder) vh).bind(position);
    }

    @Override
    public int getItemCount() {
        return options.length;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        InterventionItemListView item;

        ItemViewHolder(@NonNull InterventionItemListView itemView) {
            super(itemView);
            item = itemView;
        }

        void bind(int position) {
            final InterventionFollowUpOption option = options[position];
            item.bind(option, !multiSelect);
            // Listeners are set again on every bind because holders are recycled. The lambdas
            // capture this bind's option and position.
            item.setOnItemChangeListener(((view, description) -> ItemViewHolder.this.onDescriptionChanged(option, view, description)));
            item.setOnClickListener(view -> ItemViewHolder.this.onItemClicked(option, position, view));
            item.setOnKeyListener((view, keyCode, event) -> ItemViewHolder.this.onKeyPressed(option, view, keyCode, event));
        }

        private void onDescriptionChanged(InterventionFollowUpOption option, InterventionItemListView view, String description) {
            option.setUserDescription(description);
            // Passes the stored userDescription, not the raw text, so the listener sees what
            // setUserDescription kept.
            listener.onDescriptionChanged(option, option.userDescription);
        }

        private void onItemClicked(InterventionFollowUpOption option, int position, View view) {
            if (!multiSelect && option.isChecked) {
                // we are already selected and there's only one selection, so nothing to do
                return;
            }

            // if we are selecting a new option but already have an option selected, do some cleanup and
            // notify the listener that the option has been unchecked so it can react to the selection
            // being changed
            if (selectedPosition > -1) {
                InterventionFollowUpOption prevSelected = options[selectedPosition];
                // Editing always ends on the previous option, even when it stays checked.
                if (!multiSelect || prevSelected.isSingleSelection) {
                    prevSelected.setChecked(false);
                    listener.onCheckedChanged(prevSelected, false);
                }
                prevSelected.setEditing(false);
            }

            selectedPosition = position;
            // Toggles after the cleanup above. If the previous option is this one and was just
            // unchecked, it ends up checked again.
            option.toggle();

            if (option.isChecked) {
                // special handling of selection of custom editable options
                if (option.isEditable) {
                    option.setEditing(true);
                }

                // a single selection option unchecks every other option; any other option
                // unchecks the editable options that were checked without a user description
                if (option.isSingleSelection) {
                    for (InterventionFollowUpOption otherOption : options) {
                        if (!otherOption.equals(option) && otherOption.isChecked) {
                            otherOption.setChecked(false);
                            listener.onCheckedChanged(otherOption, false);
                        }
                    }
                } else {
                    for (InterventionFollowUpOption otherOption : options) {
                        if (!otherOption.equals(option) && otherOption.isChecked && otherOption.isEditable &&
                                otherOption.userDescription == null) {
                            otherOption.setChecked(false);
                            listener.onCheckedChanged(otherOption, false);
                        }
                    }
                }
            }

            // Reported after every other option has been unchecked, so the listener hears about
            // this option last.
            listener.onCheckedChanged(option, option.isChecked);

            // finally update whatever changes we made to a view
            InterventionOptionAdapter.this.notifyDataSetChanged();
        }

        private boolean onKeyPressed(InterventionFollowUpOption option, View view, int keyCode, KeyEvent event) {
            // if not in edit mode, all key events are consumed
            if (!option.isEditing) return true;

            // Only key down of ENTER ends editing. The matching key up falls through and returns
            // false.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                option.setEditing(false);
                // allows the user to exit out of edit mode by leaving the text empty (in a
                // multi-select scenario), in which case we assume they have changed their mind
                if (option.userDescription == null || !multiSelect) {
                    // With multi-select off, the option is unchecked even when a description was
                    // entered.
                    option.setChecked(false);
                }
                InterventionOptionAdapter.this.notifyDataSetChanged();
                return true;
            }

            // Other keys are not consumed while editing, so typed text reaches the view.
            return false;
        }
    }
}
