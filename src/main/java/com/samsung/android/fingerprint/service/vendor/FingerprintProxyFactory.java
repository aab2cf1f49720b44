/*
 * Wraps any vendor object in a dynamic proxy that implements FingerprintProxy, even though the
 * vendor class does not declare that interface. When the handler is built, it pairs each interface
 * method with a public vendor method whose signature string matches exactly, and caches the pairs
 * by that string. Every later call looks up its target in the cache, logs the arguments, invokes
 * the vendor method by reflection, then logs the elapsed time and result. A method left unpaired
 * fails only when it is called.
 */
package com.samsung.android.fingerprint.service.vendor;

import com.samsung.android.fingerprint.service.util.FingerprintLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class FingerprintProxyFactory {
    private static final String TAG = "ValidityFingerprintProxyFactory";

    /**
     * vendorSdk must not be null, because the handler constructor calls getClass on it.
     */
    public static FingerprintProxy create(Object vendorSdk) {
        final InvocationHandler ih = new ProxyInvocationHandler(vendorSdk);
        final ClassLoader cl = FingerprintProxyFactory.class.getClassLoader();
        return (FingerprintProxy)Proxy.newProxyInstance(cl, new Class<?>[] { FingerprintProxy.class }, ih);
    }

    private static class ProxyInvocationHandler implements InvocationHandler {
        /**
         * Keyed by the full signature string, so the two enroll overloads get separate entries.
         */
        private Map<String, Method> methodMap = new HashMap<>();
        private Object targetObject = null;

        public ProxyInvocationHandler(Object vendorSdk) {
            targetObject = vendorSdk;
            Method[] proxyMethods = FingerprintProxy.class.getMethods();
            Method[] targetMethods = vendorSdk.getClass().getMethods();
            for (Method proxyMethod : proxyMethods) {
                String signature = getMethodSignature(proxyMethod);
                // The first vendor method with an equal signature wins; interface methods with no
                // match are simply left out of the map.
                Method targetMethod = findMatchMethod(targetMethods, signature);
                if (targetMethod != null) {
                    methodMap.put(signature, targetMethod);
                }
            }
        }

        private void logParameters(String header, Method method, Object[] args) {
            StringBuilder sb = new StringBuilder();
            if (method != null) {
                sb.append(method.getName());
            }
            if (header != null) {
                sb.append(' ').append(header);
            }
            if ((args != null) && (args.length != 0)) {
                boolean first = true;
                sb.append(": (");
                for (Object arg : args) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(", ");
                    }
                    sb.append(arg);
                }
                sb.append(')');
            }
            FingerprintLog.d(TAG, sb.toString());
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String sig = getMethodSignature(method);
            Method targetMethod = methodMap.get(sig);
            // Logging comes before the lookup, so a call to an unpaired method is still logged
            // before it throws.
            logParameters("BEGIN", method, args);
            if (targetMethod == null) {
                throw new IllegalStateException("Cannot find the method: " + sig);
            } else {
                final long begin = System.currentTimeMillis();
                // A primitive result comes back boxed and the proxy unboxes it for the caller. An
                // exception from the vendor method arrives wrapped in InvocationTargetException,
                // and in that case the timing line is never logged.
                Object result = targetMethod.invoke(targetObject, args);
                final long period = System.currentTimeMillis() - begin;
                FingerprintLog.i(TAG, (method != null ? method.getName() : "") + " FINISH (" + period + "ms) RESULT: " + result);
                return result;
            }
        }

        private Method findMatchMethod(Method[] targetMethods, final String proxySignature) {
            if (proxySignature != null) {
                for (Method targetMethod : targetMethods) {
                    String targetSignature = getMethodSignature(targetMethod);
                    if (proxySignature.equals(targetSignature)) {
                        return targetMethod;
                    }
                }
            }
            return null;
        }

        /**
         * Uses Class.getName for every type, so protect becomes "int
         * protect([B,com.validity.fingerprint.VcsAddInfo,com.validity.fingerprint.VcsByteArray)".
         * A vendor method that differs only in return type therefore does not match.
         */
        private String getMethodSignature(Method method) {
            String signature = null;
            if (method != null) {
                StringBuilder sb = new StringBuilder();
                Class<?> rt = method.getReturnType();
                sb.append(rt.getName());
                sb.append(' ');
                sb.append(method.getName());
                sb.append('(');
                boolean first = true;
                for (Class<?> pt : method.getParameterTypes()) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(',');
                    }
                    sb.append(pt.getName());
                }
                sb.append(')');
                signature = sb.toString();
            }
            return signature;
        }
    }
}
