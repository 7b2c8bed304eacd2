/*
 * Stores up to three arguments and a saved changed value. When invoked with a Composer and an
 * Integer, it calls one of twenty-six composable functions chosen by switchId, casting each stored
 * argument to the type that function needs. Every branch follows the same path: it touches the
 * Integer so that a null one throws NullPointerException, builds flags from the stored changed
 * with bit 0 forced on, passes the Composer through and returns Unit.INSTANCE. The fields are
 * final and only the constructors set them, so one instance makes the same call every time it is
 * invoked.
 */
package app.account.state;

import app.adb.discovery.ChatMessageState;
import app.adb.discovery.DiscoveryEntry;
import app.chat.ChatImageSource;
import app.chat.ChatInputBar;
import app.chat.ChatInputState;
import app.chat.ChatToolbar;
import app.chat.PermissionState;
import app.chat.state.ChatBubbleState;
import app.chat.state.ChatFooterState;
import app.chat.state.ChatHeaderState;
import app.compose.ComposableLambda;
import app.compose.runtime.ChangedFlags;
import app.compose.runtime.Composer;
import app.core.Unit;
import app.models.ModelItem;
import app.opencode.actions.SessionSource;
import app.permissions.PermissionRequest;
import app.permissions.check.PermissionChecker;
import app.provider.ProviderKind;
import app.runtime.ButtonsKt;
import app.runtime.RuntimeConfig;
import app.runtime.Slider;
import app.runtime.Strings;
import app.schedule.ModelPicker;
import app.schedule.ScheduleScreen;
import app.search.SearchField;
import app.runtime.IconsKt;
import app.settings2.ImageKt;
import app.settings2.ResultKt;
import app.sync.MessageSearchHit;
import app.ui.common.AccountScreen;
import app.ui.modifier.Modifier2;
import app.ui2.RemoteScreenKeys;
import app.util.Action;
import app.util.Callback1;
import app.util.Function2;

import com.google.crypto.tink.shaded.protobuf.q0_2;
import com.dalvaro.andcode.core.api.OpenCodeFileChange;

/**
 * Each case reads the three slots in its own order and casts them to its own types, so the
 * switchId and the slot contents must agree. A slot that holds the wrong type does not fail at
 * construction; it throws ClassCastException only when invoke reaches that case.
 */
public final class ComposeLambda implements Function2 {
    /**
     * Values 0 through 24 each have their own case; any other value, negative or above 24, falls
     * to the default RemoteButton call.
     */
    public final int switchId;
    public final Object first;
    public final Object second;
    public final Object third;
    /**
     * invoke never uses the Integer it receives; the flags for every call are always built from
     * this stored value instead.
     */
    public final int changed;

    /**
     * The first two constructors both store their Action in first and differ only in where the
     * caller passes it; the third accepts any object for first, which case 7 needs for a
     * DiscoveryEntry and case 23 for a String.
     */
    public ComposeLambda(Action action, Object second, Object third, int changed, int switchId) {
        this.switchId = switchId;
        this.first = action;
        this.second = second;
        this.third = third;
        this.changed = changed;
    }

    public ComposeLambda(Object second, Action action, Object third, int changed, int switchId) {
        this.switchId = switchId;
        this.second = second;
        this.first = action;
        this.third = third;
        this.changed = changed;
    }

    public ComposeLambda(Object second, Object third, Object first, int changed, int switchId) {
        this.switchId = switchId;
        this.second = second;
        this.third = third;
        this.first = first;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int id = this.switchId;
        Composer composer = (Composer) obj;
        Integer changedValue = (Integer) obj2;
        switch (id) {
            case 0: {
                // The Integer is unboxed only for its null check, and its value is thrown away, as
                // in every other branch.
                changedValue.intValue();
                // ORing in 1 means the callee never gets the stored value with bit 0 clear: a
                // stored changed of 6 is passed to updateChangedFlags as 7, while 7 stays 7.
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                AccountScreen.AccountContent((AccountUiState) this.second, (AccountActions) this.third, (Action) this.first, composer, flags);
                return Unit.INSTANCE;
            }
            case 1: {
                // getClass() does the same job here as intValue() in other cases: it throws on a
                // null Integer and otherwise has no effect.
                changedValue.getClass();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                AccountActions actions = (AccountActions) this.third;
                // Unlike case 0, first holds a Modifier2 here rather than an Action, so this
                // instance needs a constructor that put the modifier in first.
                Modifier2 modifier = (Modifier2) this.first;
                AccountScreen.AccountCard((AccountUiState) this.second, actions, modifier, composer, flags);
                return Unit.INSTANCE;
            }
            case 2: {
                changedValue.intValue();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                Slider.ChatHeaderIcon((ChatHeaderState) this.second, (Action) this.first, (Action) this.third, composer, flags);
                return Unit.INSTANCE;
            }
            case 3: {
                changedValue.intValue();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                Slider.ChatFooterIcon((ChatFooterState) this.second, (Action) this.first, (Action) this.third, composer, flags);
                return Unit.INSTANCE;
            }
            case 4: {
                changedValue.intValue();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                Slider.ChatBubbleIcon((ChatBubbleState) this.second, (Action) this.first, (Action) this.third, composer, flags);
                return Unit.INSTANCE;
            }
            case 5: {
                changedValue.intValue();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                Slider.SessionIcon((SessionSource) this.second, (Action) this.first, (Action) this.third, composer, flags);
                return Unit.INSTANCE;
            }
            case 6: {
                changedValue.getClass();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                // This case needs Actions in both first and second: first leads the argument list,
                // second follows it and third holds the modifier.
                Action action = (Action) this.second;
                Modifier2 modifier = (Modifier2) this.third;
                Slider.ChatActionIcon((Action) this.first, action, modifier, composer, flags);
                return Unit.INSTANCE;
            }
            case 7: {
                changedValue.intValue();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                // None of the three slots holds an Action here; second is a String, third an
                // OpenCodeFileChange and first a DiscoveryEntry.
                q0_2.l((String) this.second, (OpenCodeFileChange) this.third, (DiscoveryEntry) this.first, composer, flags);
                return Unit.INSTANCE;
            }
            case 8: {
                changedValue.intValue();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                AccountScreen.SearchField((SearchField) this.second, (Action) this.first, (Action) this.third, composer, flags);
                return Unit.INSTANCE;
            }
            case 9: {
                changedValue.intValue();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                // first must be an Action and third a Callback1, so the callback is in the third
                // slot rather than the first.
                ButtonsKt.ChatImageButton((ChatImageSource) this.second, (Action) this.first, (Callback1) this.third, composer, flags);
                return Unit.INSTANCE;
            }
            case 10: {
                changedValue.intValue();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                // third is the Modifier2 and first the Callback1 here, the reverse of case 13,
                // which keeps the callback in third and the modifier in first.
                ChatToolbar.ChatToolbarImage((ChatImageSource) this.second, (Modifier2) this.third, (Callback1) this.first, composer, flags);
                return Unit.INSTANCE;
            }
            case 11: {
                changedValue.getClass();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                Callback1 thirdCallback = (Callback1) this.third;
                Callback1 firstCallback = (Callback1) this.first;
                // The callbacks reach ChatToolbarText in third-then-first order, so third supplies
                // the earlier callback parameter.
                ChatToolbar.ChatToolbarText((String) this.second, thirdCallback, firstCallback, composer, flags);
                return Unit.INSTANCE;
            }
            case 12: {
                changedValue.intValue();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                Slider.PermissionPrompt((PermissionState) this.second, (PermissionRequest) this.third, (Action) this.first, composer, flags);
                return Unit.INSTANCE;
            }
            case 13: {
                changedValue.getClass();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                Callback1 callback = (Callback1) this.third;
                Modifier2 modifier = (Modifier2) this.first;
                PermissionChecker.CheckPermission((ProviderKind) this.second, callback, modifier, composer, flags);
                return Unit.INSTANCE;
            }
            case 14: {
                changedValue.getClass();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                Action action = (Action) this.first;
                Modifier2 modifier = (Modifier2) this.third;
                ChatInputBar.Render((ChatInputState) this.second, action, modifier, composer, flags);
                return Unit.INSTANCE;
            }
            case 15: {
                changedValue.getClass();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                // third is read as a Function2 but then narrowed to ComposableLambda, so any other
                // Function2 implementation throws ClassCastException here.
                ComposableLambda content = (ComposableLambda) ((Function2) this.third);
                q0_2.f((Action) this.first, (Modifier2) this.second, content, composer, flags);
                return Unit.INSTANCE;
            }
            case 16: {
                changedValue.getClass();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                Action action = (Action) this.first;
                Modifier2 modifier = (Modifier2) this.third;
                ScheduleScreen.ScheduleRow((String) this.second, action, modifier, composer, flags);
                return Unit.INSTANCE;
            }
            case 17: {
                changedValue.intValue();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                ModelPicker.ModelRow((ModelItem) this.second, (String) this.third, (Action) this.first, composer, flags);
                return Unit.INSTANCE;
            }
            case 18: {
                changedValue.intValue();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                AccountScreen.SearchHitRow((MessageSearchHit) this.second, (String) this.third, (Action) this.first, composer, flags);
                return Unit.INSTANCE;
            }
            case 19: {
                changedValue.getClass();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                // As in case 15, third must be a ComposableLambda and not just any Function2.
                ComposableLambda content = (ComposableLambda) ((Function2) this.third);
                ButtonsKt.ButtonLabel((String) this.second, (Action) this.first, content, composer, flags);
                return Unit.INSTANCE;
            }
            case 20: {
                changedValue.getClass();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                String secondText = (String) this.second;
                String thirdText = (String) this.third;
                // first leads the argument list here, followed by the two Strings in
                // second-then-third order.
                Strings.ClampLabel((Action) this.first, secondText, thirdText, composer, flags);
                return Unit.INSTANCE;
            }
            case 21: {
                changedValue.intValue();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                // third only needs to be a Function2 here, unlike cases 15 and 19, which narrow it
                // to ComposableLambda.
                ResultKt.ResultView((RuntimeConfig) this.second, (Function2) this.third, (Action) this.first, composer, flags);
                return Unit.INSTANCE;
            }
            case 22: {
                changedValue.intValue();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                IconsKt.ReadDocument((ChatMessageState) this.second, (Action) this.first, (Action) this.third, composer, flags);
                return Unit.INSTANCE;
            }
            case 23: {
                changedValue.intValue();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                // All three slots hold Strings and are passed in second, third, first order, so
                // first holds the last text argument.
                ImageKt.SettingsText((String) this.second, (String) this.third, (String) this.first, composer, flags);
                return Unit.INSTANCE;
            }
            case 24: {
                changedValue.getClass();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                DiscoveryEntry entry = (DiscoveryEntry) this.third;
                Callback1 callback = (Callback1) this.first;
                // Case 7 uses the same two types, but here the file change sits in second and the
                // entry in third, with a Callback1 in first.
                ImageKt.FileChangeRow((OpenCodeFileChange) this.second, entry, callback, composer, flags);
                return Unit.INSTANCE;
            }
            // Every id that has no case of its own ends up here, so an out-of-range switchId still
            // makes a call, as long as the slot types fit.
            default: {
                changedValue.intValue();
                int flags = ChangedFlags.updateChangedFlags(this.changed | 1);
                RemoteScreenKeys.RemoteButton((String) this.second, (Action) this.first, (Action) this.third, composer, flags);
                return Unit.INSTANCE;
            }
        }
    }
}
