package com.nokia.odnp.util;

import com.nokia.odnp.filter.FilterChain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class representing a set of ComparableItems. ScanBatches can be organized hierarchically so that created
 * copies inherit their parents items.
 *
 */
public class ScanBatch implements Cloneable {

    @Override
    public Object clone() {
        // Returns a linked child, not an independent copy; see copy().
        return copy();
    }

    /**
     * Static field for giving a running number id for scan batches
     */
    private static final AtomicInteger idCounter = new AtomicInteger();

    /**
     * Id of this specific Scan Batch
     */
    private final int id;

    /**
     * In case this ScanBatch was created by copy(), it has a parent batch; items added to this batch are
     * also added to the parent batch.
     */
    private final ScanBatch parent;

    // Holds all scanned Wi-Fi Access Points of this ScanBatch
    private List accessPoints;

    // Holds all scanned Cell Access Points of this ScanBatch
    private List cellIdentities;

    /**
     * Child batch. It shares the parent's id and starts from snapshots of the parent's lists;
     * later additions to the parent are not seen here.
     */
    private ScanBatch(final ScanBatch parentBatch) {
        this.id = parentBatch.id;
        this.parent = parentBatch;
        this.accessPoints = new LinkedList(parentBatch.accessPoints);
        this.cellIdentities = new LinkedList(parentBatch.cellIdentities);
    }

    private ScanBatch(final int id, final List accessPoints, final List cellIdentities) {
        this.id = id;
        this.parent = null;

        this.accessPoints = new LinkedList();

        if (accessPoints != null) {
            this.accessPoints.addAll(accessPoints);
        }

        this.cellIdentities = new LinkedList();

        if (cellIdentities != null) {
            this.cellIdentities.addAll(cellIdentities);
        }
    }

    private ScanBatch(final List accessPoints, final List cellIdentities) {
        // Ids come from a process-wide counter starting at 1. Copies reuse their parent's id
        // instead of drawing a new one.
        this(idCounter.incrementAndGet(), accessPoints, cellIdentities);
    }

    /**
     * Construct empty scan batch
     */
    private ScanBatch() {
        this(null, null);
    }

    /**
     * Returns id of this batch
     *
     * @return id
     */
    public int getId() {
        return this.id;
    }

    /**
     * Factory method for batches.
     *
     * @return new empty scan batch
     */

    public static ScanBatch newBatch() {
        return new ScanBatch();
    }

    /**
     * Create a new ScanBatch containing the given access points.
     */
    public static ScanBatch fromList(final List items) {
        // Every item goes into the Wi-Fi list without a type check, unlike addItem.
        return new ScanBatch(items, null);
    }

    /**
     * Add a {@link ComparableItem} to the batch. {@link ScanBatch} will determine which type of item is being added.
     *
     * @param item {@link ComparableItem} to be added.
     */
    public void addItem(final ComparableItem item) {
        // Null and items of any other type are silently ignored.
        if (item != null) {
            if (item instanceof WifiAccessPoint) {
                this.addAccessPoint((WifiAccessPoint) item);
            } else if (item instanceof CellIdentity) {
                this.addCellIdentity((CellIdentity) item);
            }

        }
    }

    /**
     * Does nothing.
     */
    public void removeItem(final ComparableItem item) {
    }

    /**
     * Get all the details (Wi-Fi and Cell-ID) contained by this Scan Batch
     *
     * @return all the details in Scan Batch
     */
    public List getAll() {
        // Fresh list with Wi-Fi access points first, then cell identities. Changing it does not
        // affect the batch.
        final List items = new ArrayList(this.accessPoints.size() + this.cellIdentities.size());
        items.addAll(this.accessPoints);
        items.addAll(this.cellIdentities);
        return items;
    }

    /**
     * Get all the Wi-Fi Access Points contained by this Scan Batch
     *
     * @return all the Wi-Fi Access Points in Scan Batch
     */
    public List getAccessPoints() {
        // Read-only view of the current list. After applyFilter replaces the list, a view taken
        // earlier keeps showing the old one.
        return Collections.unmodifiableList(this.accessPoints);
    }

    /**
     * Get all the Cell-ID Access Points contained by this Scan Batch
     *
     * @return all the Cell-ID Access Points in Scan Batch
     */
    public List getCellIdentities() {
        return Collections.unmodifiableList(this.cellIdentities);
    }

    /**
     * Affects this batch only; the parent keeps its access points.
     */
    public void clearAccessPoints() {
        this.accessPoints.clear();
    }

    /**
     * Applies filter chain to the batch which then handles filtering. A null filter chain is ignored.
     *
     * @param filterChain filter chain to be applied
     */
    public void applyFilter(final FilterChain filterChain) {
        if (filterChain != null) {
            // Replaces the list with the chain's result. Like clearAccessPoints, this does not
            // reach the parent.
            this.accessPoints = filterChain.filter(this.accessPoints); // Filter only affects Wi-Fi access points
        }
    }

    /**
     * Check if {@link WifiAccessPoint} exists in batch, in case it does not exist, it will be added to the batch. Also if batch has a parent batch,
     * the data will be added to the parent's as well.
     *
     * @param accessPoint {@link WifiAccessPoint} to be added to the batch
     */

    private void addAccessPoint(final WifiAccessPoint accessPoint) {
        // Duplicates are found with contains, i.e. equals. The add then recurses upward, so every
        // ancestor receives the item and deduplicates it on its own.
        if (!this.accessPoints.contains(accessPoint)) {
            this.accessPoints.add(accessPoint);
            if (this.parent != null) {
                this.parent.addAccessPoint(accessPoint);
            }
        }
    }

    /**
     * Check if {@link CellIdentity} exists in batch, in case it does not exist, it will be added to the batch. Also if batch has a parent batch,
     * the data will be added to the parent's as well.
     *
     * @param cellIdentity {@link CellIdentity} to add to the batch
     */
    private void addCellIdentity(final CellIdentity cellIdentity) {
        if (!this.cellIdentities.contains(cellIdentity)) {
            this.cellIdentities.add(cellIdentity);
            if (this.parent != null) {
                this.parent.addCellIdentity(cellIdentity);
            }
        }
    }

    /**
     * Creates a child ScanBatch containing all results of this ScanBatch. Items added to the returned batch are also added to this batch
     *
     * @return ScanBatch with the same id as this ScanBatch
     */
    public ScanBatch copy() {
        return new ScanBatch(this);
    }

}
