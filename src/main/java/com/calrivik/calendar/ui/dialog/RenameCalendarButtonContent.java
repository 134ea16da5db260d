/*
 * Builds the confirm button of the rename dialog as Compose content. It caches one rename action
 * per view model, calendar id and back stack, and enables the button only while the typed name is
 * not blank.
 */
package com.calrivik.calendar.ui.dialog;

import androidx.compose.material3.CardKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.MutableState;
import androidx.navigation3.runtime.NavBackStack;

import com.calrivik.calendar.ContactViewModel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

public final class RenameCalendarButtonContent implements Function2 {
    public final ContactViewModel model;
    public final long mid;
    public final NavBackStack stack;
    public final MutableState state;

    public RenameCalendarButtonContent(ContactViewModel contactViewModel, long mid, NavBackStack navBackStack, MutableState mutableState) {
        this.model = contactViewModel;
        this.mid = mid;
        this.stack = navBackStack;
        this.state = mutableState;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        GapComposer composer = (GapComposer) composerArg;
        int changed = ((Integer) changedArg).intValue();
        // Change bits from the caller decide whether the body runs. When the parameters are marked
        // unchanged and skipping is allowed, the previously emitted group is kept.
        if (!composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
            composer.skipToGroupEnd();
        } else {
            MutableState mutableState = this.state;
            // the button is enabled only for a non-blank name
            boolean enabled = !StringsKt.isBlank((String) mutableState.getValue());
            // The text state is left out of this key because the action reads it on click, so
            // typing does not rebuild the cached action.
            boolean changedInstance = (composer.changedInstance(this.model)) | (composer.changed(this.mid)) | (composer.changedInstance(this.stack));
            Object rememberedValue = composer.rememberedValue();
            // Empty means nothing has been remembered yet, as on the first composition.
            if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                RenameCalendarAction action = new RenameCalendarAction(this.model, this.mid, this.stack, mutableState);
                composer.updateRememberedValue(action);
                rememberedValue = action;
            }
            CardKt.Button((Function0) rememberedValue, null, enabled, null, null, null, null, RecurrenceDialogKt.lambda$1811491949, composer, 805306368, 506);
        }
        return Unit.INSTANCE;
    }
}
