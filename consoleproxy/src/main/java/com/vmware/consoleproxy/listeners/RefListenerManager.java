package com.vmware.consoleproxy.listeners;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * IListenerManager built on java.lang.reflect.Proxy. A call on the proxy is made on every listener
 * in the order they were added; listeners added or removed during a call take effect from the next
 * call. The methods of Object are answered by the proxy itself. An exception thrown by a listener
 * stops the call and reaches the caller of the proxy as thrown (not wrapped). A method with a
 * result returns the result of the last listener, null without listeners.
 *
 * @param <T> the listener interface
 */
public class RefListenerManager<T> implements IListenerManager<T> {

    private final List<T> _listeners = new CopyOnWriteArrayList<T>();
    private final T _proxy;

    public RefListenerManager(Class<T> listenerType) {
        _proxy = listenerType.cast(Proxy.newProxyInstance(listenerType.getClassLoader(),
                new Class<?>[] { listenerType }, new Handler()));
    }

    @Override
    public void addListener(T listener) {
        _listeners.add(listener);
    }

    @Override
    public void removeListener(T listener) {
        _listeners.remove(listener);
    }

    @Override
    public T getProxy() {
        return _proxy;
    }

    private class Handler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                String name = method.getName();
                if ("equals".equals(name)) {
                    return proxy == args[0];
                } else if ("hashCode".equals(name)) {
                    return System.identityHashCode(proxy);
                } else {
                    return RefListenerManager.this.getClass().getSimpleName() + _listeners;
                }
            }
            Object result = null;
            for (T listener : _listeners) {
                try {
                    result = method.invoke(listener, args);
                } catch (InvocationTargetException e) {
                    // Rethrow what the listener threw, so callers see their own exceptions.
                    throw e.getTargetException();
                }
            }
            return result;
        }
    }
}
