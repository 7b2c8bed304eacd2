/*
 * Draws the top-level chat screen as a composable lambda. Each call either skips an unchanged
 * group or builds a surface in the app background colour, whose content is an AppScreenContent
 * built from every captured value. The constructor only stores values. invoke reads just
 * gesturesEnabled and drawerState itself, to decide whether a drawer gesture handler is attached.
 * All other fields, including the dialog, picker and query states, are forwarded unchanged, so
 * AppScreenContent works on the very same state objects and a write through one is seen by the
 * other on the next composition.
 */
package app.ui2;

import android.content.Context;

import androidx.activity.compose.ManagedActivityResultLauncher;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material3.DrawerState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.focus.FocusManager;
import androidx.compose.ui.input.pointer.SuspendingPointerInputFilterKt;
import androidx.navigation.NavHostController;

import app.adb.discovery.WorkspaceViewModel;
import app.chat.ChatSessionViewModel;
import app.inbox.InboxViewModel;
import app.schedule.ScheduleRepository;
import app.search.SearchViewModel;
import app.settings2.ProviderSettingsViewModel;

import com.dalvaro.andcode.AndCodeApplication;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import java.io.File;
import java.util.List;

/**
 * Holds one screen's captured inputs so the composer can call invoke(composer, changed) as often
 * as it needs; every field is final and is set once in the constructor.
 */
public final class AppScreen implements Function2 {
   /**
    * Read only in invoke; when false the surface gets no pointer input modifier and the drawer's
    * open flag is never read.
    */
   public final boolean gesturesEnabled;
   /**
    * Its open flag is read on every composition that is not skipped, to key the gesture handler,
    * and the same object is also handed on to AppScreenContent.
    */
   public final DrawerState drawerState;
   public final NavHostController navController;
   public final String sessionId;
   public final AndCodeApplication application;
   /**
    * Declared as State, but the constructor only accepts MutableState, so the casts back in
    * invoke always succeed; the same holds for every other State field below.
    */
   public final State promptText;
   public final Context context;
   public final State selectedModel;
   public final ProviderSettingsViewModel providerSettingsViewModel;
   public final WorkspaceViewModel workspaceViewModel;
   public final Function0 onOpenDrawer;
   public final InboxViewModel chatSession;
   public final State messages;
   public final State isLoading;
   public final String workspaceName;
   public final String projectPath;
   public final State errorMessage;
   public final State showSettings;
   public final State showSessionList;
   public final State attachments;
   public final State pendingPermission;
   public final State activeAgent;
   public final ChatSessionViewModel chatSessionViewModel;
   public final Function1 onSendMessage;
   public final ManagedActivityResultLauncher filePickerHost;
   public final Function0 onCancel;
   public final FocusManager platformController;
   public final CoroutineScope coroutineScope;
   public final List providers;
   public final State selectedProvider;
   public final File workspaceDir;
   public final CoroutineScope backgroundScope;
   public final ManagedActivityResultLauncher imagePickerHost;
   public final Function0 onNewSession;
   public final boolean compactMode;
   public final ManagedActivityResultLauncher permissionHost;
   public final State ttsEnabled;
   public final SearchViewModel pendingIdTracker;
   public final ScheduleRepository ttsStateHolder;
   public final State speakingMessageId;
   public final State scrollToBottom;
   public final Object screenController;
   public final State expandedToolCalls;
   public final ManagedActivityResultLauncher cameraHost;
   public final String serverUrl;
   /**
    * Unlike the State fields, these MutableState values and scrollOffset keep their own
    * type and are forwarded to AppScreenContent without a cast.
    */
   public final MutableState showRenameDialog;
   public final MutableState renameText;
   public final MutableState showDeleteDialog;
   public final MutableState sessionToDelete;
   public final MutableState showModelPicker;
   public final MutableState modelQuery;
   public final MutableState showAgentPicker;
   public final MutableIntState scrollOffset;
   public final MutableState showCommandPalette;
   public final MutableState commandQuery;
   public final MutableState showFileBrowser;
   public final MutableState fileQuery;
   public final MutableState showDiffViewer;
   public final MutableState diffText;
   public final MutableState showShareSheet;

   /**
    * Stores each argument as it is, with no null checks. Many parameters share the type
    * MutableState, so the order at the call site must match this list exactly: swapping two of
    * them still compiles but wires the wrong state into the screen.
    */
   public AppScreen(
      boolean gesturesEnabled,
      DrawerState drawerState,
      NavHostController navController,
      String sessionId,
      AndCodeApplication application,
      MutableState promptText,
      Context context,
      MutableState selectedModel,
      ProviderSettingsViewModel providerSettingsViewModel,
      WorkspaceViewModel workspaceViewModel,
      Function0 onOpenDrawer,
      InboxViewModel chatSession,
      MutableState messages,
      MutableState isLoading,
      String workspaceName,
      String projectPath,
      MutableState errorMessage,
      MutableState showSettings,
      MutableState showSessionList,
      MutableState attachments,
      MutableState pendingPermission,
      MutableState activeAgent,
      ChatSessionViewModel chatSessionViewModel,
      Function1 onSendMessage,
      ManagedActivityResultLauncher filePickerHost,
      Function0 onCancel,
      FocusManager platformController,
      CoroutineScope coroutineScope,
      List providers,
      MutableState selectedProvider,
      File workspaceDir,
      CoroutineScope backgroundScope,
      ManagedActivityResultLauncher imagePickerHost,
      Function0 onNewSession,
      boolean compactMode,
      ManagedActivityResultLauncher permissionHost,
      MutableState ttsEnabled,
      SearchViewModel pendingIdTracker,
      ScheduleRepository ttsStateHolder,
      MutableState speakingMessageId,
      MutableState scrollToBottom,
      Object screenController,
      MutableState expandedToolCalls,
      ManagedActivityResultLauncher cameraHost,
      String serverUrl,
      MutableState showRenameDialog,
      MutableState renameText,
      MutableState showDeleteDialog,
      MutableState sessionToDelete,
      MutableState showModelPicker,
      MutableState modelQuery,
      MutableState showAgentPicker,
      MutableIntState scrollOffset,
      MutableState showCommandPalette,
      MutableState commandQuery,
      MutableState showFileBrowser,
      MutableState fileQuery,
      MutableState showDiffViewer,
      MutableState diffText,
      MutableState showShareSheet
   ) {
      this.gesturesEnabled = gesturesEnabled;
      this.drawerState = drawerState;
      this.navController = navController;
      this.sessionId = sessionId;
      this.application = application;
      this.promptText = promptText;
      this.context = context;
      this.selectedModel = selectedModel;
      this.providerSettingsViewModel = providerSettingsViewModel;
      this.workspaceViewModel = workspaceViewModel;
      this.onOpenDrawer = onOpenDrawer;
      this.chatSession = chatSession;
      this.messages = messages;
      this.isLoading = isLoading;
      this.workspaceName = workspaceName;
      this.projectPath = projectPath;
      this.errorMessage = errorMessage;
      this.showSettings = showSettings;
      this.showSessionList = showSessionList;
      this.attachments = attachments;
      this.pendingPermission = pendingPermission;
      this.activeAgent = activeAgent;
      this.chatSessionViewModel = chatSessionViewModel;
      this.onSendMessage = onSendMessage;
      this.filePickerHost = filePickerHost;
      this.onCancel = onCancel;
      this.platformController = platformController;
      this.coroutineScope = coroutineScope;
      this.providers = providers;
      this.selectedProvider = selectedProvider;
      this.workspaceDir = workspaceDir;
      this.backgroundScope = backgroundScope;
      this.imagePickerHost = imagePickerHost;
      this.onNewSession = onNewSession;
      this.compactMode = compactMode;
      this.permissionHost = permissionHost;
      this.ttsEnabled = ttsEnabled;
      this.pendingIdTracker = pendingIdTracker;
      this.ttsStateHolder = ttsStateHolder;
      this.speakingMessageId = speakingMessageId;
      this.scrollToBottom = scrollToBottom;
      this.screenController = screenController;
      this.expandedToolCalls = expandedToolCalls;
      this.cameraHost = cameraHost;
      this.serverUrl = serverUrl;
      this.showRenameDialog = showRenameDialog;
      this.renameText = renameText;
      this.showDeleteDialog = showDeleteDialog;
      this.sessionToDelete = sessionToDelete;
      this.showModelPicker = showModelPicker;
      this.modelQuery = modelQuery;
      this.showAgentPicker = showAgentPicker;
      this.scrollOffset = scrollOffset;
      this.showCommandPalette = showCommandPalette;
      this.commandQuery = commandQuery;
      this.showFileBrowser = showFileBrowser;
      this.fileQuery = fileQuery;
      this.showDiffViewer = showDiffViewer;
      this.diffText = diffText;
      this.showShareSheet = showShareSheet;
   }

   /**
    * Called by the composer with a Composer and an Integer of change flags; returns Unit.INSTANCE
    * whether it skips or draws.
    */
   @Override
   public final Object invoke(Object composerArg, Object changedArg) {
      Composer composer = (Composer)composerArg;
      // Skip when the group is unchanged and the composer allows skipping
      if ((((Number)changedArg).intValue() & 3) == 2 && composer.getSkipping()) {
         // Skipping leaves the previously emitted surface in place, so none of the states below
         // are read on this pass.
         composer.skipToGroupEnd();
      } else {
         // Starts as the companion instance and is only replaced when gestures are enabled, so a
         // screen with gestures off gets fillModifier alone.
         Modifier gestureModifier = Modifier.Companion;
         Modifier fillModifier = SizeKt.fillMaxSize(Modifier.Companion, 1.0F);
         // The gesture handler is rebuilt on each composition that reaches here, from the current
         // drawer open flag and the default spacing.
         if (this.gesturesEnabled) {
            boolean open = this.drawerState.isOpen();
            float spacing = SpacingDefaults.defaultSpacing;
            Float spacingKey = spacing;
            Boolean openKey = open;
            // The handler receives the same spacing and open values that are used as keys below,
            // so the handler and its keys always describe the same drawer state.
            ScaledSwipeCollector pointerHandler = new ScaledSwipeCollector(spacing, open);
            // Spacing and the open flag are the pointer input keys. When the drawer opens or
            // closes, a key changes and the suspended handler is restarted with the new state. For
            // example, a closed drawer that is then opened gives keys (spacing, false) and then
            // (spacing, true), so the handler that was started for the closed drawer is replaced.
            gestureModifier = SuspendingPointerInputFilterKt.pointerInput(Modifier.Companion, spacingKey, openKey, pointerHandler);
         }

         // fillModifier is applied first and the gesture modifier second; when gestures are off,
         // the second part is the companion instance.
         Modifier modifier = fillModifier.then(gestureModifier);
         // Cast back to MutableState so AppScreenContent receives writable state; this cannot
         // fail, because the constructor only takes MutableState for these fields.
         MutableState promptText = (MutableState)this.promptText;
         MutableState selectedModel = (MutableState)this.selectedModel;
         MutableState messages = (MutableState)this.messages;
         MutableState isLoading = (MutableState)this.isLoading;
         MutableState errorMessage = (MutableState)this.errorMessage;
         MutableState showSettings = (MutableState)this.showSettings;
         MutableState showSessionList = (MutableState)this.showSessionList;
         MutableState attachments = (MutableState)this.attachments;
         MutableState pendingPermission = (MutableState)this.pendingPermission;
         MutableState activeAgent = (MutableState)this.activeAgent;
         MutableState selectedProvider = (MutableState)this.selectedProvider;
         MutableState ttsEnabled = (MutableState)this.ttsEnabled;
         MutableState speakingMessageId = (MutableState)this.speakingMessageId;
         MutableState scrollToBottom = (MutableState)this.scrollToBottom;
         MutableState expandedToolCalls = (MutableState)this.expandedToolCalls;
         // The surface is the only node emitted here. Everything visible is drawn by
         // AppScreenContent inside it, and AppScreenContent receives the drawer state and every
         // flag, query and callback captured above.
         // The surface takes the theme's background colour (AppScreenSurface).
         AppDrawerSheetKt.AppScreenSurface(
            modifier,
            (Function2) ComposableLambdaKt.rememberComposableLambda(
               -1422228311,
               true,
               new AppScreenContent(
                  this.navController,
                  this.sessionId,
                  this.application,
                  promptText,
                  this.context,
                  selectedModel,
                  this.providerSettingsViewModel,
                  this.workspaceViewModel,
                  this.onOpenDrawer,
                  this.chatSession,
                  messages,
                  isLoading,
                  this.workspaceName,
                  this.projectPath,
                  errorMessage,
                  showSettings,
                  showSessionList,
                  attachments,
                  pendingPermission,
                  activeAgent,
                  this.chatSessionViewModel,
                  this.onSendMessage,
                  this.filePickerHost,
                  this.onCancel,
                  this.platformController,
                  this.coroutineScope,
                  this.drawerState,
                  this.providers,
                  selectedProvider,
                  this.workspaceDir,
                  this.backgroundScope,
                  this.imagePickerHost,
                  this.onNewSession,
                  this.compactMode,
                  this.permissionHost,
                  ttsEnabled,
                  this.pendingIdTracker,
                  this.ttsStateHolder,
                  speakingMessageId,
                  scrollToBottom,
                  this.screenController,
                  expandedToolCalls,
                  this.cameraHost,
                  this.serverUrl,
                  this.showRenameDialog,
                  this.renameText,
                  this.showDeleteDialog,
                  this.sessionToDelete,
                  this.showModelPicker,
                  this.modelQuery,
                  this.showAgentPicker,
                  this.scrollOffset,
                  this.showCommandPalette,
                  this.commandQuery,
                  this.showFileBrowser,
                  this.fileQuery,
                  this.showDiffViewer,
                  this.diffText,
                  this.showShareSheet
               ),
               composer,
               54
            ),
            composer,
            48
         );
      }

      // Both branches reach this return, so the result is the same whether the group was skipped
      // or drawn.
      return Unit.INSTANCE;
   }
}
