package su.obvaza.ads.content.service;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import su.obvaza.ads.common.config.PropertyProvider;
import su.obvaza.ads.common.util.DirectoryProcessingUtility;

/**
 * Tracks used bytes against a configurable quota. Every reservation or release is recorded under a
 * random transaction id until it is closed or cancelled.
 */
@Slf4j
@Service
public class DiskMonitoringService {
    private static final String QUOTA_CONFIG = "disk.space.quota";
    private final PropertyProvider propertyProvider;
    private final Path rootDir;
    private final Integer maxTransactions;
    private final AtomicReference<Long> usageSpace = new AtomicReference<>(0L);
    /**
     * Values are signed byte amounts: positive for reservations and negative for releases.
     */
    private final ConcurrentMap<String, Long> reservedSpaceTransactions = new ConcurrentHashMap<>();
    private final ReentrantLock lock = new ReentrantLock();

    public DiskMonitoringService(
            @Value("${content.rootDir:content/rootDir}") String rootDir,
            @Value("${content.disk.max_transactions:50}") Integer maxTransaction,
            PropertyProvider propertyProvider
    ) {
        this.rootDir = Path.of(rootDir);
        this.propertyProvider = propertyProvider;
        // Usage is measured once, from the contents of rootDir at startup. After that it changes
        // only through this class's methods.
        this.usageSpace.set(factUsageSpace());
        this.maxTransactions = maxTransaction;
    }

    /**
     * Get current disk quota
     *
     * @return disk quota in bytes
     */
    public Long getTotalSpace() {
        // The quota is read on every call, so a value stored by setTotalSpace applies to the next
        // reservation. The default 10L << 30 is 10,737,418,240 bytes.
        return propertyProvider.getProperty(QUOTA_CONFIG, 10L << 30); // 10 gb
    }

    /**
     * Override old disk quota with new one
     *
     * @param newQuota quota in bytes
     */
    public void setTotalSpace(Long newQuota) {
        propertyProvider.setProperty(QUOTA_CONFIG, newQuota);
    }

    /**
     * Get current space use
     *
     * @return space used in bytes
     */
    public Long getUsageSpace() {
        return usageSpace.get();
    }

    /**
     * Release used space and register the release as a transaction
     *
     * @param bytes to release in bytes
     */
    public String freeSpace(Long bytes) {
        // Releases do not take the lock. The atomic update keeps concurrent changes from being
        // lost.
        usageSpace.accumulateAndGet(bytes, (value, delta) -> value - delta);
        var transactionId = UUID.randomUUID().toString();
        reservedSpaceTransactions.put(transactionId, -bytes);
        return transactionId;
    }

    /**
     * Reserve space in total system quota
     *
     * @param bytes to reserve in bytes
     */
    public String reserveSpace(Long bytes) {
        // The lock makes the check and the add one step, so two reservations cannot both pass
        // against the same usage value.
        lock.lock();
        try {
            long newSpace = usageSpace.get() + bytes;
            Long totalSpace = getTotalSpace();
            // Example: with a quota of 100 and 90 used, reserving 20 gives 110 and fails with 10
            // left. Math.max keeps the figure at 0 when usage already exceeds a lowered quota.
            if (newSpace > totalSpace) {
                log.warn("Can not reserve space. Space required {}, Total space {}, Already used {}", newSpace, totalSpace, usageSpace.get());
                throw new IllegalStateException("Space left on device %s".formatted(Math.max(totalSpace - usageSpace.get(), 0)));
            }
            usageSpace.accumulateAndGet(bytes, (accum, val) -> accum + val);
            // The count is checked before the new id is added, so up to maxTransactions + 1
            // entries can exist. Release entries count too.
            if (reservedSpaceTransactions.size() > maxTransactions) {
                log.error("The limit on the number of transactions has been reached. Transactions may not be closed or ADS is spamming. {}/{}", reservedSpaceTransactions, maxTransactions);
                // roll back the reservation, no transaction is registered for it
                usageSpace.accumulateAndGet(bytes, (accum, val) -> accum - val);
                throw new IllegalStateException("Maximum disk access limit exceeded");
            }
            var transactionId = UUID.randomUUID().toString();
            reservedSpaceTransactions.put(transactionId, bytes);
            return transactionId;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Close transaction and keep its changes on disk quota
     *
     * @param transactionId which need to close
     */
    public void closeTransaction(String transactionId) {
        // Removing the entry keeps its bytes counted in usage. An unknown id does nothing.
        reservedSpaceTransactions.remove(transactionId);
    }

    /**
     * Cancel transaction and reset changes on disk quota
     *
     * @param transactionId which need to cancel
     */
    public void cancelTransaction(String transactionId) {
        // An unknown or already closed id does nothing. A release transaction holds a negative
        // amount, so cancelling it adds the released bytes back.
        Optional.ofNullable(reservedSpaceTransactions.remove(transactionId))
                .ifPresent(bytes -> usageSpace.accumulateAndGet(bytes, (value, delta) -> value - delta));
    }


    private Long factUsageSpace() {
        return DirectoryProcessingUtility.calculateSizeCatalog(this.rootDir);
    }
}
