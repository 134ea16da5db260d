/*
 * Supplies the composable bodies for the calendar settings dialogs. Cases 0 and 1 show the
 * change-colour dialog, case 3 the delete dialog, case 4 and any other value the rename dialog,
 * and case 2 the delete dialog's confirm button. The five-argument constructor takes the case from
 * its last argument, while the three-argument one fixes case 2. Each delegating case passes the
 * same model, back stack and calendar id to a dialog function in RecurrenceDialogKt.
 */
package com.calrivik.calendar.ui.dialog;

import androidx.compose.material3.CardKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.navigation3.runtime.NavBackStack;

import com.calrivik.calendar.ContactViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

// Composable content shared by the calendar settings dialogs; $classId selects which part runs.
public final class SettingsDialogComposable implements Function2 {
    public final int $classId;
    public final ContactViewModel model;
    public final long mid;
    public final NavBackStack stack;

    public SettingsDialogComposable(ContactViewModel contactViewModel, NavBackStack navBackStack, long mid, int changed, int classId) {
        this.$classId = classId;
        this.model = contactViewModel;
        this.stack = navBackStack;
        this.mid = mid;
    }

    /**
     * This constructor builds the delete confirm button, so the case is fixed at 2 rather than
     * passed in.
     */
    public SettingsDialogComposable(ContactViewModel contactViewModel, long mid, NavBackStack navBackStack) {
        this.$classId = 2;
        this.model = contactViewModel;
        this.mid = mid;
        this.stack = navBackStack;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        switch (this.$classId) {
            case 0: {
                ((Integer) changedArg).intValue();
                // The dialog receives change flags computed from the constant 1 rather than the
                // caller's bits.
                int changedFlags = Updater.updateChangedFlags(1);
                RecurrenceDialogKt.SettingsChangeColorDialog(this.model, this.stack, this.mid, (GapComposer) composerArg, changedFlags);
                return Unit.INSTANCE;
            }
            case 1: {
                ((Integer) changedArg).intValue();
                int changedFlags = Updater.updateChangedFlags(1);
                RecurrenceDialogKt.SettingsChangeColorDialog(this.model, this.stack, this.mid, (GapComposer) composerArg, changedFlags);
                return Unit.INSTANCE;
            }
            case 2: {
                GapComposer composer = (GapComposer) composerArg;
                int changed = ((Integer) changedArg).intValue();
                // Same skip check as the rename button: the body runs only when the caller's
                // change bits do not allow skipping.
                if (!composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
                    composer.skipToGroupEnd();
                } else {
                    // The remembered delete action is rebuilt only when the model, the calendar id
                    // or the back stack changes, or on first composition when nothing is stored
                    // yet.
                    boolean changedInstance = (composer.changedInstance(this.model)) | (composer.changed(this.mid)) | (composer.changedInstance(this.stack));
                    Object rememberedValue = composer.rememberedValue();
                    if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                        DeleteCalendarAction action = new DeleteCalendarAction(this.model, this.mid, this.stack);
                        composer.updateRememberedValue(action);
                        rememberedValue = action;
                    }
                    // Unlike the rename button, enabled is passed here as the constant false
                    // rather than computed.
                    CardKt.Button((Function0) rememberedValue, null, false, null, null, null, null, RecurrenceDialogKt._lambda$_1679655731, composer, 805306368, 510);
                }
                return Unit.INSTANCE;
            }
            case 3: {
                ((Integer) changedArg).intValue();
                int changedFlags = Updater.updateChangedFlags(1);
                RecurrenceDialogKt.SettingsDeleteCalendarDialog(this.model, this.stack, this.mid, (GapComposer) composerArg, changedFlags);
                return Unit.INSTANCE;
            }
            case 4: {
                ((Integer) changedArg).intValue();
                int changedFlags = Updater.updateChangedFlags(1);
                RecurrenceDialogKt.SettingsRenameCalendarDialog(this.model, this.stack, this.mid, (GapComposer) composerArg, changedFlags);
                return Unit.INSTANCE;
            }
            default: {
                ((Integer) changedArg).intValue();
                int changedFlags = Updater.updateChangedFlags(1);
                // Any classId outside 0 to 4 falls back to the rename dialog.
                RecurrenceDialogKt.SettingsRenameCalendarDialog(this.model, this.stack, this.mid, (GapComposer) composerArg, changedFlags);
                return Unit.INSTANCE;
            }
        }
    }
}
