// Stand-in for Android's Telecom service, which is part of the device: Robolectric 4.18.1 has no
// TelecomManager.addCall. It accepts each call, hands back a CallControl whose requests succeed,
// reports an earpiece and a speaker and the mute state, and lets the host send Telecom's own
// disconnect, hold and mute.
package stubs.telecom;

import android.os.OutcomeReceiver;
import android.os.ParcelUuid;
import android.os.ResultReceiver;
import android.telecom.CallAttributes;
import android.telecom.CallControl;
import android.telecom.CallControlCallback;
import android.telecom.CallEndpoint;
import android.telecom.CallEventCallback;
import android.telecom.CallException;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import com.android.internal.telecom.ICallControl;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

@Implements(value = TelecomManager.class, isInAndroidSdk = false)
public class TelecomService extends ShadowTelecomManager {
  public static final List<CallEndpoint> ENDPOINTS = List.of(
      new CallEndpoint("گوشی", CallEndpoint.TYPE_EARPIECE, new ParcelUuid(UUID.randomUUID())),
      new CallEndpoint("بلندگو", CallEndpoint.TYPE_SPEAKER, new ParcelUuid(UUID.randomUUID())));
  private static Executor executor;
  private static CallControlCallback control;
  private static CallEventCallback events;

  @Implementation(minSdk = 34)
  protected void addCall(CallAttributes attributes, Executor executor,
      OutcomeReceiver<CallControl, CallException> receiver, CallControlCallback control,
      CallEventCallback events) {
    TelecomService.executor = executor;
    TelecomService.control = control;
    TelecomService.events = events;
    CallControl call = new CallControl(UUID.randomUUID().toString(), new ICallControl.Default() {
      @Override public void setActive(String id, ResultReceiver result) { result.send(0, null); }
      @Override public void answer(int videoState, String id, ResultReceiver result) { result.send(0, null); }
      @Override public void setInactive(String id, ResultReceiver result) { result.send(0, null); }
      @Override public void disconnect(String id, DisconnectCause cause, ResultReceiver result) {
        result.send(0, null);
      }
      @Override public void requestCallEndpointChange(CallEndpoint endpoint, ResultReceiver result) {
        result.send(0, null);
        executor.execute(() -> events.onCallEndpointChanged(endpoint));
      }
      @Override public void setMuteState(boolean muted, ResultReceiver result) {
        result.send(0, null);
        mute(muted);
      }
    });
    executor.execute(() -> {
      receiver.onResult(call);
      events.onAvailableCallEndpointsChanged(ENDPOINTS);
      events.onCallEndpointChanged(ENDPOINTS.get(0));
      events.onMuteStateChanged(false);
    });
  }

  /** Telecom ends the call, as when the user hangs up from the system UI. */
  public static void disconnect() {
    executor.execute(() -> control.onDisconnect(new DisconnectCause(DisconnectCause.REMOTE), done -> {}));
  }

  /** Telecom asks the app to hold the call. */
  public static void hold() {
    executor.execute(() -> control.onSetInactive(done -> {}));
  }

  public static void mute(boolean muted) {
    executor.execute(() -> events.onMuteStateChanged(muted));
  }
}
