/*
 * Holds typed references to the views of the chat screen layout, so callers read fields instead of
 * repeating findViewById calls. Either inflate overload inflates the activity_chat layout,
 * attaches it to a parent if asked, and hands the root to bind; bind can also be called directly
 * on a view that is already inflated. bind looks up forty child views by id in a fixed order and
 * stops at the first one it cannot find. If all are found, it passes them to the private
 * constructor, which only stores them. Every field is final, so a binding keeps the views it was
 * built with even if the hierarchy later changes.
 */
package ru.tellenor.messenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.tellenor.messenger.R;
import ru.tellenor.messenger.ui.VoiceWaveView;

public final class ActivityChatBinding implements ViewBinding {
  /**
   * Top-level view returned by getRoot. It is the same object as the public root field, because
   * bind casts rootView for both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout attachRow;

  @NonNull
  public final HorizontalScrollView attachStrip;

  @NonNull
  public final ImageView btnAttach;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnCancelRecord;

  @NonNull
  public final ImageView btnCancelReply;

  @NonNull
  public final ImageView btnInfo;

  @NonNull
  public final MaterialButton btnJump;

  @NonNull
  public final ImageView btnMic;

  @NonNull
  public final ImageView btnPins;

  @NonNull
  public final ImageView btnSelClose;

  @NonNull
  public final LinearLayout btnSelForward;

  @NonNull
  public final LinearLayout btnSelMore;

  @NonNull
  public final LinearLayout btnSelPin;

  @NonNull
  public final LinearLayout btnSelReply;

  @NonNull
  public final LinearLayout btnSelSave;

  @NonNull
  public final MaterialButton btnSend;

  @NonNull
  public final ImageView btnStickers;

  @NonNull
  public final MaterialButton btnStopRecord;

  @NonNull
  public final LinearLayout chatHeader;

  @NonNull
  public final LinearLayout composerBar;

  @NonNull
  public final EditText etMessage;

  @NonNull
  public final FrameLayout headerProfile;

  @NonNull
  public final ImageView ivChatAvatar;

  @NonNull
  public final ImageView ivReply;

  @NonNull
  public final LinearLayout pinnedBar;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final LinearLayout recordBar;

  @NonNull
  public final LinearLayout replyBar;

  /**
   * Not looked up by id: bind fills it by casting rootView itself, so it refers to the same
   * LinearLayout that getRoot returns.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final RecyclerView rvMessages;

  @NonNull
  public final LinearLayout selectionBar;

  @NonNull
  public final TextView tvChatAvatar;

  @NonNull
  public final TextView tvPinned;

  @NonNull
  public final TextView tvRecording;

  @NonNull
  public final TextView tvReply;

  @NonNull
  public final TextView tvSelCount;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final ProgressBar uploadProgress;

  /**
   * bind casts whatever view carries the voiceWave id to VoiceWaveView, so the layout must declare
   * that class or a subclass at that id.
   */
  @NonNull
  public final VoiceWaveView voiceWave;

  /**
   * Private, so instances only come from bind, which guarantees each argument is a view it
   * actually found. The parameter order must match the call at the end of bind exactly. Many
   * parameters share a type (ImageView, LinearLayout, TextView), so two swapped arguments would
   * still compile and silently bind the wrong views.
   */
  private ActivityChatBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout attachRow,
      @NonNull HorizontalScrollView attachStrip, @NonNull ImageView btnAttach,
      @NonNull ImageView btnBack, @NonNull ImageView btnCancelRecord,
      @NonNull ImageView btnCancelReply, @NonNull ImageView btnInfo,
      @NonNull MaterialButton btnJump, @NonNull ImageView btnMic, @NonNull ImageView btnPins,
      @NonNull ImageView btnSelClose, @NonNull LinearLayout btnSelForward,
      @NonNull LinearLayout btnSelMore, @NonNull LinearLayout btnSelPin,
      @NonNull LinearLayout btnSelReply, @NonNull LinearLayout btnSelSave,
      @NonNull MaterialButton btnSend, @NonNull ImageView btnStickers,
      @NonNull MaterialButton btnStopRecord, @NonNull LinearLayout chatHeader,
      @NonNull LinearLayout composerBar, @NonNull EditText etMessage,
      @NonNull FrameLayout headerProfile, @NonNull ImageView ivChatAvatar, @NonNull ImageView ivReply,
      @NonNull LinearLayout pinnedBar, @NonNull ProgressBar progress,
      @NonNull LinearLayout recordBar, @NonNull LinearLayout replyBar, @NonNull LinearLayout root,
      @NonNull RecyclerView rvMessages, @NonNull LinearLayout selectionBar,
      @NonNull TextView tvChatAvatar, @NonNull TextView tvPinned, @NonNull TextView tvRecording,
      @NonNull TextView tvReply, @NonNull TextView tvSelCount, @NonNull TextView tvSubtitle,
      @NonNull TextView tvTitle, @NonNull ProgressBar uploadProgress,
      @NonNull VoiceWaveView voiceWave) {
    // Plain assignments with no checks; the non-null guarantee comes entirely from the lookups in
    // bind.
    this.rootView = rootView;
    this.attachRow = attachRow;
    this.attachStrip = attachStrip;
    this.btnAttach = btnAttach;
    this.btnBack = btnBack;
    this.btnCancelRecord = btnCancelRecord;
    this.btnCancelReply = btnCancelReply;
    this.btnInfo = btnInfo;
    this.btnJump = btnJump;
    this.btnMic = btnMic;
    this.btnPins = btnPins;
    this.btnSelClose = btnSelClose;
    this.btnSelForward = btnSelForward;
    this.btnSelMore = btnSelMore;
    this.btnSelPin = btnSelPin;
    this.btnSelReply = btnSelReply;
    this.btnSelSave = btnSelSave;
    this.btnSend = btnSend;
    this.btnStickers = btnStickers;
    this.btnStopRecord = btnStopRecord;
    this.chatHeader = chatHeader;
    this.composerBar = composerBar;
    this.etMessage = etMessage;
    this.headerProfile = headerProfile;
    this.ivChatAvatar = ivChatAvatar;
    this.ivReply = ivReply;
    this.pinnedBar = pinnedBar;
    this.progress = progress;
    this.recordBar = recordBar;
    this.replyBar = replyBar;
    this.root = root;
    this.rvMessages = rvMessages;
    this.selectionBar = selectionBar;
    this.tvChatAvatar = tvChatAvatar;
    this.tvPinned = tvPinned;
    this.tvRecording = tvRecording;
    this.tvReply = tvReply;
    this.tvSelCount = tvSelCount;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
    this.uploadProgress = uploadProgress;
    this.voiceWave = voiceWave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Satisfies ViewBinding.getRoot with the narrower LinearLayout return type, so callers get the
    // layout root without a cast.
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach. Without a parent, the root's layout_ attributes in
    // the XML are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent so the root gets layout parameters built for that container, but always with
    // attachToRoot false. With true, LayoutInflater.inflate would return parent rather than the
    // inflated view, and bind would then search the wrong hierarchy.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    // Attaching is done here instead, after inflation. parent must be non-null whenever
    // attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing the exception is thrown with the
    // inflated view already added to parent.
    return bind(root);
  }

  /**
   * Accepts any view whose hierarchy has the expected ids and view classes. It either returns a
   * binding with every field set or throws; it never returns a partly filled binding.
   */
  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    // Holds the id currently being searched for. It is assigned before each lookup, so after a
    // break it names exactly the view that was not found.
    int id;
    // The labeled block works as a forward jump: any failed lookup breaks out to the error path
    // below the block. Only falling through to the return statement means every view was found.
    // Because lookups stop at the first miss, the exception reports only the first absent id even
    // when several are missing.
    missingId: {
      id = R.id.attachRow;
      // findChildViewById returns null when no view with this id is found under rootView. Its
      // result takes the local's declared type through a generic return. A view with the right id
      // but an incompatible class therefore fails with ClassCastException here, not with the
      // missing-view error.
      LinearLayout attachRow = ViewBindings.findChildViewById(rootView, id);
      if (attachRow == null) {
        break missingId;
      }

      id = R.id.attachStrip;
      HorizontalScrollView attachStrip = ViewBindings.findChildViewById(rootView, id);
      if (attachStrip == null) {
        break missingId;
      }

      id = R.id.btnAttach;
      ImageView btnAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnAttach == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCancelRecord;
      ImageView btnCancelRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelRecord == null) {
        break missingId;
      }

      id = R.id.btnCancelReply;
      ImageView btnCancelReply = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelReply == null) {
        break missingId;
      }

      id = R.id.btnInfo;
      ImageView btnInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnInfo == null) {
        break missingId;
      }

      id = R.id.btnJump;
      // The local's type decides the cast, so this view must be a MaterialButton or a subclass,
      // not just any Button.
      MaterialButton btnJump = ViewBindings.findChildViewById(rootView, id);
      if (btnJump == null) {
        break missingId;
      }

      id = R.id.btnMic;
      ImageView btnMic = ViewBindings.findChildViewById(rootView, id);
      if (btnMic == null) {
        break missingId;
      }

      id = R.id.btnPins;
      ImageView btnPins = ViewBindings.findChildViewById(rootView, id);
      if (btnPins == null) {
        break missingId;
      }

      id = R.id.btnSelClose;
      ImageView btnSelClose = ViewBindings.findChildViewById(rootView, id);
      if (btnSelClose == null) {
        break missingId;
      }

      id = R.id.btnSelForward;
      LinearLayout btnSelForward = ViewBindings.findChildViewById(rootView, id);
      if (btnSelForward == null) {
        break missingId;
      }

      id = R.id.btnSelMore;
      LinearLayout btnSelMore = ViewBindings.findChildViewById(rootView, id);
      if (btnSelMore == null) {
        break missingId;
      }

      id = R.id.btnSelPin;
      LinearLayout btnSelPin = ViewBindings.findChildViewById(rootView, id);
      if (btnSelPin == null) {
        break missingId;
      }

      id = R.id.btnSelReply;
      LinearLayout btnSelReply = ViewBindings.findChildViewById(rootView, id);
      if (btnSelReply == null) {
        break missingId;
      }

      id = R.id.btnSelSave;
      LinearLayout btnSelSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSelSave == null) {
        break missingId;
      }

      id = R.id.btnSend;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnStickers;
      ImageView btnStickers = ViewBindings.findChildViewById(rootView, id);
      if (btnStickers == null) {
        break missingId;
      }

      id = R.id.btnStopRecord;
      MaterialButton btnStopRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnStopRecord == null) {
        break missingId;
      }

      id = R.id.chatHeader;
      LinearLayout chatHeader = ViewBindings.findChildViewById(rootView, id);
      if (chatHeader == null) {
        break missingId;
      }

      id = R.id.composerBar;
      LinearLayout composerBar = ViewBindings.findChildViewById(rootView, id);
      if (composerBar == null) {
        break missingId;
      }

      id = R.id.etMessage;
      EditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.headerProfile;
      FrameLayout headerProfile = ViewBindings.findChildViewById(rootView, id);
      if (headerProfile == null) {
        break missingId;
      }

      id = R.id.ivChatAvatar;
      ImageView ivChatAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivChatAvatar == null) {
        break missingId;
      }

      id = R.id.ivReply;
      ImageView ivReply = ViewBindings.findChildViewById(rootView, id);
      if (ivReply == null) {
        break missingId;
      }

      id = R.id.pinnedBar;
      LinearLayout pinnedBar = ViewBindings.findChildViewById(rootView, id);
      if (pinnedBar == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recordBar;
      LinearLayout recordBar = ViewBindings.findChildViewById(rootView, id);
      if (recordBar == null) {
        break missingId;
      }

      id = R.id.replyBar;
      LinearLayout replyBar = ViewBindings.findChildViewById(rootView, id);
      if (replyBar == null) {
        break missingId;
      }

      // The root field is not searched for; it is rootView itself cast to LinearLayout. If
      // rootView is some other class, this cast throws ClassCastException partway through binding,
      // after the earlier lookups have already succeeded.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.rvMessages;
      RecyclerView rvMessages = ViewBindings.findChildViewById(rootView, id);
      if (rvMessages == null) {
        break missingId;
      }

      id = R.id.selectionBar;
      LinearLayout selectionBar = ViewBindings.findChildViewById(rootView, id);
      if (selectionBar == null) {
        break missingId;
      }

      id = R.id.tvChatAvatar;
      TextView tvChatAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvChatAvatar == null) {
        break missingId;
      }

      id = R.id.tvPinned;
      TextView tvPinned = ViewBindings.findChildViewById(rootView, id);
      if (tvPinned == null) {
        break missingId;
      }

      id = R.id.tvRecording;
      TextView tvRecording = ViewBindings.findChildViewById(rootView, id);
      if (tvRecording == null) {
        break missingId;
      }

      id = R.id.tvReply;
      TextView tvReply = ViewBindings.findChildViewById(rootView, id);
      if (tvReply == null) {
        break missingId;
      }

      id = R.id.tvSelCount;
      TextView tvSelCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelCount == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.uploadProgress;
      ProgressBar uploadProgress = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgress == null) {
        break missingId;
      }

      id = R.id.voiceWave;
      // Last lookup; getting past this check means all forty lookups succeeded.
      VoiceWaveView voiceWave = ViewBindings.findChildViewById(rootView, id);
      if (voiceWave == null) {
        break missingId;
      }

      // rootView is cast again for the private rootView field and also passed as root, so both
      // fields point to one object. The argument order mirrors the constructor's parameter list.
      return new ActivityChatBinding((LinearLayout) rootView, attachRow, attachStrip, btnAttach,
          btnBack, btnCancelRecord, btnCancelReply, btnInfo, btnJump, btnMic, btnPins, btnSelClose,
          btnSelForward, btnSelMore, btnSelPin, btnSelReply, btnSelSave, btnSend, btnStickers,
          btnStopRecord, chatHeader, composerBar, etMessage, headerProfile, ivChatAvatar, ivReply,
          pinnedBar, progress, recordBar, replyBar, root, rvMessages, selectionBar, tvChatAvatar,
          tvPinned, tvRecording, tvReply, tvSelCount, tvSubtitle, tvTitle, uploadProgress,
          voiceWave);
    }
    // getResourceName turns the int id into package:type/entry form, for example
    // ru.tellenor.messenger:id/btnSend, so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException is raised at bind time and carries the id's resource name. A layout
    // that disagrees with this binding therefore fails here, not later when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
