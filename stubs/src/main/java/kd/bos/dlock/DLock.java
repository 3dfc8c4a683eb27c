// 金蝶云苍穹平台 kd.bos 替身：分布式锁（本进程内），同一个 key 的第二个持有者等到超时后 tryLock 为 false。
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock implements AutoCloseable {

    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    private final Semaphore semaphore;
    private boolean locked;

    private DLock(String key) {
        this.semaphore = LOCKS.computeIfAbsent(key, k -> new Semaphore(1));
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock(long timeoutMillis) {
        try {
            locked = semaphore.tryAcquire(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            locked = false;
        }
        return locked;
    }

    @Override
    public void close() {
        if (locked) {
            locked = false;
            semaphore.release();
        }
    }
}
