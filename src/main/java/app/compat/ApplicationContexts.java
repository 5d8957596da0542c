/*
 * Derives an application-level Context that keeps the caller's device id and attribution tag, and
 * searches a context's wrapper chain for the Application. toAttributedContext starts from
 * getApplicationContext and, only on API levels that offer those calls, rebuilds the context for
 * the caller's device and then for its attribution tag. findApplication unwraps that result one
 * base context at a time.
 */
package app.compat;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import java.util.Objects;

public abstract class ApplicationContexts {
    /**
     * Groups the device-id calls so they are reached only behind the API 34 check in
     * toAttributedContext.
     */
    private abstract static class DeviceHelper {
        static Context createDeviceContext(Context context, int deviceId) {
            return context.createDeviceContext(deviceId);
        }

        static int getDeviceId(Context context) {
            return context.getDeviceId();
        }
    }

    /**
     * Groups the attribution-tag calls, which are reached only behind the API 30 check.
     */
    private abstract static class AttributionHelper {
        static Context createAttributionContext(Context context, String attributionTag) {
            return context.createAttributionContext(attributionTag);
        }

        static String getAttributionTag(Context context) {
            return context.getAttributionTag();
        }
    }

    public static Context toAttributedContext(Context context) {
        Context appCtx = context.getApplicationContext();
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            int ctxDeviceId = DeviceHelper.getDeviceId(context);
            int appCtxDeviceId = DeviceHelper.getDeviceId(appCtx);
            if (ctxDeviceId != appCtxDeviceId) {
                appCtx = DeviceHelper.createDeviceContext(appCtx, ctxDeviceId);
            }
        }
        // Runs after the device step, so the attribution context is built on the device-specific
        // context when one was made. Objects.equals counts two null tags as equal, so no new
        // context is created in that case.
        if (sdk >= Build.VERSION_CODES.R) {
            String ctxAttrTag = AttributionHelper.getAttributionTag(context);
            String appCtxAttrTag = AttributionHelper.getAttributionTag(appCtx);
            if (!Objects.equals(ctxAttrTag, appCtxAttrTag)) {
                appCtx = AttributionHelper.createAttributionContext(appCtx, ctxAttrTag);
            }
        }
        return appCtx;
    }

    public static Application findApplication(Context context) {
        Context ctx = toAttributedContext(context);
        // Each pass strips one ContextWrapper layer. A context that is not a wrapper ends the
        // loop, and the method then returns null.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Application) {
                return (Application) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }
}
