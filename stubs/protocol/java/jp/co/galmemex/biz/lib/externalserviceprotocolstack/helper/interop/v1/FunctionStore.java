// Stand-in for the host app's protocol library, written for this project.
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v1;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.OptionalInt;

/**
 * The functions the host may call, keyed by method name.
 */
public class FunctionStore {
    private final Map<String, Object> mTargets = new HashMap<>();
    private final Map<String, Method> mMethods = new HashMap<>();

    FunctionStore() {
    }

    /**
     * Makes every public method of {@code target} annotated with {@link Invocable} callable by its
     * name. A later function with the same name replaces the earlier one.
     */
    public synchronized void add(Object target) {
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(Invocable.class)) {
                method.setAccessible(true);
                mTargets.put(method.getName(), target);
                mMethods.put(method.getName(), method);
            }
        }
    }

    synchronized void clear() {
        mTargets.clear();
        mMethods.clear();
    }

    /**
     * Calls the function {@code name}. Trailing arguments left out take their {@link OptionalInt}
     * value.
     */
    Object invoke(String name, Object[] args) throws ExternalServiceStub.CallException {
        final Object target;
        final Method method;
        synchronized (this) {
            target = mTargets.get(name);
            method = mMethods.get(name);
        }
        if (method == null) {
            throw new ExternalServiceStub.CallException("Unknown function: " + name, null);
        }

        final Class<?>[] types = method.getParameterTypes();
        if (args.length > types.length) {
            throw new ExternalServiceStub.CallException("Too many arguments for " + name, null);
        }
        final Object[] actual = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (i < args.length) {
                actual[i] = args[i];
            } else {
                OptionalInt optional = method.getParameters()[i].getAnnotation(OptionalInt.class);
                if (optional == null) {
                    throw new ExternalServiceStub.CallException("Missing argument " + i + " for " + name, null);
                }
                actual[i] = optional.value();
            }
        }

        try {
            return method.invoke(target, actual);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw new ExternalServiceStub.CallException(cause.getMessage(), cause);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new ExternalServiceStub.CallException(e.getMessage(), e);
        }
    }
}
