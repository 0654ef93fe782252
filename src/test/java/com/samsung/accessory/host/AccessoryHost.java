package com.samsung.accessory.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.samsung.accessory.api.AccessoryFrameworkStandIn;
import com.samsung.accessory.api.ISAFrameworkManager;
import com.samsung.accessory.api.ISAGenFrameworkManager;
import com.samsung.accessory.api.SAAdapter;
import com.samsung.accessory.api.SAGenericAdapter;
import com.samsung.accessory.api.SASdkConfig;
import com.samsung.accessory.safiletransfer.FTConsumerImpl;
import com.samsung.accessory.safiletransfer.FTProviderImpl;
import com.samsung.accessory.safiletransfer.core.SAFTManager;
import com.samsung.android.sdk.accessory.SAAccessoryManager;
import com.samsung.android.sdk.accessory.SAConfigUtil;
import com.samsung.android.sdk.accessory.SAManagerAgent;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Does under Robolectric what Android and the installed accessory framework do for the app: the
 * framework package installed, the framework stand-in answering its bind intents, the app's
 * services created when first started or bound and handed the intents started for them, the main
 * looper run, and storage with free space.
 */
public class AccessoryHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final AccessoryFrameworkStandIn framework = new AccessoryFrameworkStandIn(app);
    private final Map<String, ServiceController<? extends Service>> mServices =
            new HashMap<String, ServiceController<? extends Service>>();
    private final Set<String> mCreated = new HashSet<String>();
    /** The intents handed to the app's services, in order. */
    public final List<Intent> started = new CopyOnWriteArrayList<Intent>();
    private int mStartId;

    public AccessoryHost() {
        this(SASdkConfig.ACCESSORY_FRAMEWORK_VERSION_2);
    }

    public AccessoryHost(int frameworkVersion) {
        installFramework(frameworkVersion);
        answer(ISAFrameworkManager.class.getName(), this.framework.manager);
        answer(ISAGenFrameworkManager.class.getName(), this.framework.generic);
        ServiceCallsShadow.STARTED.clear();
        ServiceCallsShadow.onBind = this::createOnBind;
        // As on Android, a binding that the app ends hears of no disconnection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        setFreeBlocks(100000);
    }

    private void installFramework(int versionCode) {
        PackageInfo framework = new PackageInfo();
        framework.packageName = SASdkConfig.ACCESSORY_FRAMEWORK_PACKAGE;
        framework.versionCode = versionCode;
        framework.applicationInfo = new ApplicationInfo();
        framework.applicationInfo.packageName = framework.packageName;
        shadowOf(app.getPackageManager()).installPackage(framework);
    }

    /** The framework's service for the bind action answers with the binder (null: none). */
    public void answer(String action, IBinder binder) {
        String frameworkPackage = SASdkConfig.ACCESSORY_FRAMEWORK_PACKAGE;
        answer(new Intent(action).setPackage(frameworkPackage), new ComponentName(frameworkPackage, action), binder);
    }

    private void answer(Intent intent, ComponentName component, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
    }

    /**
     * The framework's broadcast to a newly installed app; returns once both agents registered and
     * their SAManagerAgent threads hold the adapter.
     */
    public void registerAfterInstall() {
        app.sendBroadcast(new Intent(SAAdapter.ACTION_REGISTER_AFTER_INSTALL).setPackage(app.getPackageName()));
        waitFor("registration", () -> keyOf(FTConsumerImpl.class) != null && keyOf(FTProviderImpl.class) != null
                && hasAdapter(FTConsumerImpl.class) && hasAdapter(FTProviderImpl.class));
    }

    private boolean hasAdapter(Class<? extends SAManagerAgent> agent) {
        try {
            return field(SAManagerAgent.class, "mSaAdapter").get(service(agent)) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The key under which the agent's registration is stored, or null. */
    public String keyOf(Class<?> agent) {
        Map<String, ?> keys = app.getSharedPreferences("AccessoryPreferences", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if (agent.getName().equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Free space of the external storage, in blocks of 4 KiB. */
    public void setFreeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    /** The app's service of that class, answering its class's bind intent. */
    private synchronized ServiceController<? extends Service> controller(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = mServices.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type);
            Intent bind = new Intent(app, type);
            answer(bind, new ComponentName(app, type), controller.get().onBind(bind));
            mServices.put(type.getName(), controller);
        }
        return controller;
    }

    /** The app's service of that class, created on first use. */
    @SuppressWarnings("unchecked")
    public synchronized <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = controller(type);
        if (mCreated.add(type.getName())) {
            controller.create();
        }
        return (T) controller.get();
    }

    /** Android destroys the app's service of that class. */
    public synchronized void destroy(Class<? extends Service> type) {
        mCreated.remove(type.getName());
        mServices.remove(type.getName()).destroy();
    }

    /** A bind to one of the app's services creates it, as BIND_AUTO_CREATE does. */
    private void createOnBind(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null && component.getPackageName().equals(app.getPackageName())) {
            try {
                final Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                controller(type);
                new Handler(Looper.getMainLooper()).post(() -> service(type));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Binds the service that the manifest declares for the intent, as a client app does. */
    public IBinder bind(Intent intent) throws ClassNotFoundException {
        ResolveInfo resolved = app.getPackageManager().queryIntentServices(intent, 0).get(0);
        Service service = service(Class.forName(resolved.serviceInfo.name).asSubclass(Service.class));
        answer(intent, new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name),
                service.onBind(intent));
        final IBinder[] bound = new IBinder[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                bound[0] = null;
            }
        }, 0);
        waitFor("binding " + intent, () -> bound[0] != null);
        return bound[0];
    }

    /** Hands each intent started for a service to that service, creating it first if needed. */
    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!ServiceCallsShadow.STARTED.remove(intent)) {
                continue; // Robolectric lists bound services among the started ones
            }
            try {
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                mServices.get(type.getName()).withIntent(intent).startCommand(0, ++mStartId);
                started.add(intent);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper and delivers started services until the condition holds. */
    public void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The framework process dies: Android tells the SDK's binding that it is disconnected. */
    public void killFramework() throws ReflectiveOperationException {
        Object adapter = field(SAAdapter.class, "m_OnlyInstance").get(null);
        ((ServiceConnection) field(SAAdapter.class, "mServiceConn").get(adapter))
                .onServiceDisconnected(new ComponentName(SASdkConfig.ACCESSORY_FRAMEWORK_PACKAGE, "framework"));
    }

    /** Ends the test's process: its threads are let go, and the app's singletons go with it. */
    public void close() throws ReflectiveOperationException {
        long settle = System.currentTimeMillis() + 200;
        waitFor("the last events", () -> System.currentTimeMillis() > settle);
        Object adapter = field(SAAdapter.class, "m_OnlyInstance").get(null);
        if (adapter != null) {
            // A thread still waiting for the framework gives up, as in a process that ends.
            synchronized (adapter) {
                field(SAAdapter.class, "mUniqueId").set(adapter, -1L);
                adapter.notifyAll();
            }
            synchronized (SAAdapter.class) {
                field(SAAdapter.class, "m_OnlyInstance").set(null, null);
            }
        }
        Object generic = field(SAGenericAdapter.class, "mOnlyInstance").get(null);
        if (generic != null) {
            synchronized (generic) {
                field(SAGenericAdapter.class, "mClientId").set(generic, 0L);
                generic.notifyAll();
            }
            synchronized (SAGenericAdapter.class) {
                field(SAGenericAdapter.class, "mOnlyInstance").set(null, null);
            }
        }
        framework.shutdown();
        ServiceCallsShadow.onBind = null;
        field(SAConfigUtil.class, "sOnlyInstance").set(null, null);
        field(SAFTManager.class, "sManager").set(null, null);
        field(SAAccessoryManager.class, "mOnlyInstance").set(null, null);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
