/*
 * Provides a custom Spring bean scope that keeps one object per bean name until its cache entry is
 * dropped, so the next lookup builds a fresh one. As a BeanFactoryPostProcessor it registers
 * itself under the name RefreshAbleScope, the value the RefreshAble annotation puts in @Scope. get
 * wraps the factory in a BeanWrapper held by MyScopeCache and creates the object lazily. remove
 * and destroy take wrappers out of the cache, and destroy also clears each bean while holding that
 * name's write lock from the shared lock map.
 */
package com.jaltevan.framework.agreement.central.scope;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.Scope;

/**
 * @Classname RefreshAbleScope
 */
public class RefreshAbleScope implements Scope, BeanFactoryPostProcessor, DisposableBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(RefreshAbleScope.class);

    /**
     * 默认为RefreshAbleScope
     */
    private String name = "RefreshAbleScope";

    /**
     * map对象缓存
     */
    private MyScopeCache scopeCache = new MyScopeCache();

    /**
     * 读写锁, 每个bean名称一把, 销毁bean时持有写锁
     */
    private ConcurrentHashMap<String, ReadWriteLock> locks = new ConcurrentHashMap<>();

    @Override
    public Object get(String name, ObjectFactory<?> objectFactory) {
        // put keeps the first wrapper stored for a name, so on a repeat lookup the wrapper built
        // here is discarded and the cached one is used; the factory runs only while that wrapper
        // has no bean.
        BeanWrapper wrapper = scopeCache.put(name, new BeanWrapper(name, objectFactory));
        // One lock per name, created on first lookup; putIfAbsent keeps the existing lock, and
        // destroy finds it again by the wrapper's name.
        locks.putIfAbsent(name, new ReentrantReadWriteLock());
        try {
            return wrapper.getBean();
        } catch (RuntimeException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.error("获取bean [{}]异常:{}", name, e.getMessage());
            } else {
                LOGGER.error("获取bean [{}]异常", name, e);
            }
            // The wrapper stays cached with no bean after a failure, so the next get calls the
            // factory again.
            throw e;
        }
    }

    @Override
    public Object remove(String name) {
        // Only the cache entry is dropped and the object is returned as is; the next get for this
        // name builds a new wrapper and a new object.
        BeanWrapper wrapper = scopeCache.remove(name);
        return wrapper == null ? null : wrapper.bean;
    }

    @Override
    public void destroy() throws Exception {
        // clear returns a copy taken before emptying the map, so lookups made during the loop
        // start new wrappers instead of reaching the ones being destroyed.
        Collection<BeanWrapper> wrappers = scopeCache.clear();
        try {
            for (BeanWrapper wrapper : wrappers) {
                Lock lock = locks.get(wrapper.getName()).writeLock();
                lock.lock();
                try {
                    wrapper.destroy();
                } finally {
                    lock.unlock();
                }
            }
        } catch (Exception e) {
            // TODO 加日志
            throw new Exception("destroy error ..");
        }
    }

    @Override
    public void registerDestructionCallback(String name, Runnable callback) {
        LOGGER.debug("=== registerDestructionCallback ===");
    }

    @Override
    public Object resolveContextualObject(String key) {
        LOGGER.debug("=== resolveContextualObject ===" + key);
        return null;
    }

    @Override
    public String getConversationId() {
        LOGGER.debug("=== getConversationId ===");
        return name;
    }

    /**
     * 注册自定义scope
     *
     * @param configurableListableBeanFactory
     * @throws BeansException
     */
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
        // Runs during bean factory post-processing, before beans using this scope are created.
        configurableListableBeanFactory.registerScope(name, this);
    }

    /**
     * 用于存储bean的缓存 存储的值是BeanWrapper的实例
     */
    private static class MyScopeCache {

        private ConcurrentHashMap<String, BeanWrapper> cache = new ConcurrentHashMap<>();

        BeanWrapper remove(String name) {
            return cache.remove(name);
        }

        Collection<BeanWrapper> clear() {
            Collection<BeanWrapper> values = cache.values();
            // 复制一份, values 只是视图, 清空缓存后会随之变空
            Collection<BeanWrapper> wrappers = new LinkedHashSet<>(values);
            cache.clear();
            return wrappers;
        }

        /**
         * 存放缓存并返回缓存的对象
         *
         * @param beanWrapper
         * @return
         */
        BeanWrapper put(String name, BeanWrapper beanWrapper) {
            // putIfAbsent checks and inserts in one atomic step, so concurrent first lookups of a
            // name all receive the same wrapper.
            BeanWrapper result = cache.putIfAbsent(name, beanWrapper);
            return result == null ? beanWrapper : result;
        }

    }

    /**
     * bean的容器类
     */
    private static class BeanWrapper {

        private final String name;
        private ObjectFactory<?> objectFactory;
        /**
         * volatile lets the unlocked null check in getBean see an object set by another thread.
         */
        private volatile Object bean;

        BeanWrapper(String name, ObjectFactory<?> objectFactory) {
            this.name = name;
            this.objectFactory = objectFactory;
        }

        Object getBean() {
            // Double-checked creation: the outer check skips locking once the object exists, and
            // the inner check stops a thread that waited on the lock from calling the factory a
            // second time.
            if (bean == null) {
                synchronized (name) {
                    if (bean == null) {
                        bean = objectFactory.getObject();
                    }
                }
            }
            return bean;
        }

        void destroy() {
            if (bean != null) {
                synchronized (name) {
                    bean = null;
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            BeanWrapper that = (BeanWrapper) o;
            // Equality and hash depend on the name only; for the name "a" the hash is 31 * 1 + 97
            // = 128.
            return Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            int result = 1;
            result = 31 * result + (this.name == null ? 0 : this.name.hashCode());
            return result;
        }

        String getName() {
            return name;
        }

    }

}
