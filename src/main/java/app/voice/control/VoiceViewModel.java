/*
 * View model that, on construction, binds VoiceService, registers a holder with AppSettings and
 * seeds its connection, transport and premium holders from stored settings. onCleared removes the
 * holder from the settings listeners. Only when bound is true does it also clear the session
 * controller's listener and unbind the service.
 */
package app.voice.control;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.z_2;

import billing.BillingManager;

import com.wo.voice2.VoiceService;

import compat.binding.ServiceBinder;

import service.ServiceConnector;

import app.voice.AppSettings;
import voice.VoiceSession;

public final class VoiceViewModel extends AndroidViewModel {
    public final Application app;
    public boolean bound;
    /**
     * Field initializers run before the constructor body, so this connection already exists when
     * bindService receives it.
     */
    public final ServiceConnector serviceConnection = new ServiceConnector(this, 1);
    public VoiceSession sessionState;
    public boolean paused;

    public final z_2 connectionState;
    public final z_2 transportState;

    public final BillingManager billingClient;
    public final AppSettings settings;
    public final int volume;
    public final PurchaseStateListener purchaseListener = new PurchaseStateListener(this);
    public final z_2 premiumState;  // In-App Purchase refresh
    // Listens to the settings until onCleared takes it out of their list.
    public final ViewModelHolder viewModelHolder;

    public VoiceViewModel(Application application) {
        super(application);
        viewModelHolder = new ViewModelHolder(this);

        app = application;
        bound = false;
        settings = AppSettings.getInstance(application);
        settings.listeners.add(viewModelHolder);
        connectionState = new z_2();
        connectionState.g(new UiState(0, 0));
        transportState = new z_2();
        transportState.g(settings.transport);
        Intent intent = new Intent(app, VoiceService.class);
        // BIND_AUTO_CREATE has Android create the service if it is not running.
        ServiceBinder.bindService(app, intent, serviceConnection, Context.BIND_AUTO_CREATE);
        paused = false;
        // A snapshot taken once; later changes to settings.volume do not update this field.
        volume = settings.volume;
        premiumState = new z_2();
        billingClient = BillingManager.getInstance(application);
        // Only purchaseState 1 counts as premium, the same rule PurchaseStateListener applies.
        premiumState.f(settings.purchaseState == 1);
    }

    public final PurchaseStateListener purchaseRecorder = new PurchaseStateListener(this);

    @Override
    public final void onCleared() {
        settings.listeners.remove(viewModelHolder);
        if(bound) {
            // sessionState must be set whenever bound is true, since it is dereferenced here.
            sessionState.controller.listener = null;
            app.unbindService(serviceConnection);
        }
    }
}
