/*
 * Wraps a COM automation OPC DA server object so the rest of the package can connect, browse,
 * read, write and subscribe through blocking Java calls. Every COM call is submitted to one
 * single-threaded executor, so the dispatch handle, the connected URL and the kept OPCItems
 * collection are used from that one thread. Each public method waits on its future with a limit
 * that depends on the kind of call. The constructor creates the root dispatch on that thread.
 * connectTo must succeed before the metadata getters, browseServer or subscribeTo can work. close,
 * or the Cleaner once the client is unreachable, disconnects, closes the root dispatch and shuts
 * the executor down.
 */
package de.fenreren.opcdaproxy.da;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.LibraryLoader;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;

import de.fenreren.opcdaproxy.mapping.DaValueStatus;
import de.fenreren.opcdaproxy.mapping.Identifiers;
import de.fenreren.opcdaproxy.mapping.IntermediateValue;
import de.fenreren.opcdaproxy.mapping.IntermediateValueType;
import de.fenreren.opcdaproxy.mapping.InterpretedStatus;
import de.fenreren.opcdaproxy.mapping.OPCDAItem;
import de.fenreren.opcdaproxy.mapping.Tree;

import java.io.Closeable;
import java.lang.ref.Cleaner;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OPCDAClient implements Closeable {
    public static final Logger LOG = LoggerFactory.getLogger(OPCDAClient.class);
    /**
     * Item reads, writes and subscriptions may wait five minutes, metadata calls five seconds,
     * connecting thirty seconds and a full browse two minutes.
     */
    private static final Duration ITEM_OP_WAIT = Duration.ofMinutes(5);
    private static final Duration META_OP_WAIT = Duration.ofSeconds(5);
    private static final Duration CONNECT_OP_WAIT = Duration.ofSeconds(30);
    private static final Duration INIT_BROWSE_WAIT = Duration.ofMinutes(2);
    /**
     * Shared by all clients; its thread runs doCleanup for any client that becomes unreachable
     * without close having been called.
     */
    private static final Cleaner CLEANER = Cleaner.create();
    /**
     * Creates every COM object and runs every call on one thread, in the order the calls were
     * submitted.
     */
    private final ExecutorService comExecutor = Executors.newSingleThreadExecutor();
    /**
     * Root automation object, or null when the bridge or both server objects failed to load;
     * isAvailable reports exactly this.
     */
    private final ClosableCOM dispatchHandle;
    /**
     * Set by connect and cleared by disconnect; the metadata getters and browseServer refuse to
     * run while it is null.
     */
    private String connectedUrl = null;
    /**
     * Items collection of the "DaUa" group created in connectTo; subscribeTo adds items to it.
     */
    private ClosableCOM opcItems = null;

    static {
        // Set in a static block so the property is in place before this class makes any bridge
        // call.
        System.setProperty("com.jacob.autogc", "true");
    }

    OPCDAClient() throws Exception {
        // init catches its own failures and returns null, so construction still succeeds when COM
        // cannot be loaded; get waits here without a time limit.
        this.dispatchHandle = comExecutor.submit(this::init).get();

        if (dispatchHandle != null) {
            // The cleanup action must not capture this, or the client would stay reachable and
            // never be cleaned, so it copies the two fields into locals.
            ExecutorService copyRefExecutor = comExecutor;
            ClosableCOM copyRefDispatch = dispatchHandle;

            CLEANER.register(this, () -> doCleanup(copyRefExecutor, copyRefDispatch));
        }
    }

    /**
     * Shared by close and the Cleaner. Locking on the executor and checking isShutdown makes every
     * call after the first do nothing, so Disconnect and the release run once. The task is queued
     * before shutdown, so work already queued still runs first on the COM thread. A failing
     * Disconnect is ignored so that the handle is still closed.
     */
    private static void doCleanup(ExecutorService executorService, ClosableCOM rootDispatch) {
        synchronized (executorService) {
            if (!executorService.isShutdown()) {
                executorService.submit(() -> {
                    try {
                        Variant v = ActiveXComponent.call(rootDispatch.getDispatch(), "Disconnect");
                        v.safeRelease();
                    } catch (Exception ignored) {
                    }

                    rootDispatch.close();
                });

                executorService.shutdown();
            }
        }
    }

    /**
     * Returns an empty list when the client is unavailable. Any bridge failure is logged and
     * returns the servers collected so far instead of throwing, so only the five-second wait can
     * fail the call.
     */
    List<String> listAvailableServers() throws Exception {
        return comExecutor.submit(() -> {
            List<String> servers = new ArrayList<>();
            if (!isAvailable()) return servers;

            try {
                SafeArray sa = getOpcServers();

                // Reads from index 1 and stops at the first empty string or after index 998;
                // duplicates are dropped and first-seen order is kept, so "A", "B", "A", "" gives
                // [A, B].
                for (int i = 1; i < 999; i++) {
                    String s = sa.getString(i);

                    if (s.isEmpty()) break;
                    if (!servers.contains(s)) servers.add(s);
                }

            } catch (Throwable e) {
                LOG.error("Failed to retrieve available da-servers.", e);
            }

            return servers;
        }).get(META_OP_WAIT.getSeconds(), TimeUnit.SECONDS);

    }

    @Override
    public void close() {
        doCleanup(comExecutor, dispatchHandle);
    }

    private ClosableCOM init() {
        // Returns null on Linux without loading anything, which leaves the client unavailable.
        if (System.getProperty("os.name").equalsIgnoreCase("linux")) return null;

        try {
            // If the native bridge library cannot load, the client is built unavailable instead of
            // failing.
            LibraryLoader.loadJacobLibrary();
        } catch (Throwable t) {
            LOG.warn("Could not load COM bridge", t);
            return null;
        }

        try {
            // Tries two ProgIDs in order. The first one that can be created and queried is
            // returned; each failure is logged and falls through to the next, and null follows
            // when both fail.
            try {
                LOG.info("Attempting to load MS COM OPC.Automation.1");

                ActiveXComponent wrapper = new ActiveXComponent("OPC.Automation.1");
                final String IID_IDispatch = "{00020400-0000-0000-C000-000000000046}";
                // The queried dispatch is owned by the client until doCleanup closes it.
                return new ClosableCOM(wrapper.QueryInterface(IID_IDispatch));
            } catch (Throwable e) {
                LOG.error("Failed to initialize MS COM OPC.Automation.1", e);
            }

            try {
                LOG.info("Attempting to load MS COM Graybox.OPC.DAWrapper.1");

                ActiveXComponent wrapper = new ActiveXComponent("Graybox.OPC.DAWrapper.1");
                final String IID_IDispatch = "{00020400-0000-0000-C000-000000000046}";
                return new ClosableCOM(wrapper.QueryInterface(IID_IDispatch));
            } catch (Throwable e) {
                LOG.error("Failed to initialize MS COM Graybox.OPC.DAWrapper.1", e);
            }
        } catch (Throwable e) {
            LOG.error("Failed to initialize DLLs", e);
        }

        return null;
    }

    boolean isAvailable() {
        return dispatchHandle != null;
    }

    /**
     * Unlike the other getters, this one needs no prior connectTo. The raw integer is mapped
     * through DAServerState.get, and failures reach the caller wrapped in ExecutionException.
     */
    DAServerState serverState() throws Exception {
        return comExecutor.submit(() -> {
            if (!isAvailable()) throw new IllegalStateException("DLL not available");
            Variant v = ActiveXComponent.call(dispatchHandle.getDispatch(), "ServerState");
            int state = v.getInt();
            v.safeRelease();

            return DAServerState.get(state);
        }).get(META_OP_WAIT.getSeconds(), TimeUnit.SECONDS);
    }

    /**
     * Runs under the two-minute limit. The browser object is closed once the tree is built, and
     * the returned root is named "root" with an empty path.
     */
    Tree browseServer() throws TimeoutException, ExecutionException, InterruptedException {
        return comExecutor.submit(() -> {
            if (!isAvailable()) throw new DASystemException(new IllegalStateException("DLL not available"));
            if (connectedUrl == null) throw new DASystemException(new IllegalStateException("Container not connected"));
            try (ClosableCOM browserDispatch = dispatchHandle.call("CreateBrowser")) {
                Tree root = new Tree("root", "", new ArrayList<>(), new ArrayList<>());
                browse(root, browserDispatch);

                return root;
            }
        }).get(INIT_BROWSE_WAIT.getSeconds(), TimeUnit.SECONDS);
    }

    /**
     * Each metadata getter checks availability and connection, reads one property and copies it
     * into a Java value. It releases the Variant before returning, all within five seconds. A
     * failed check reaches the caller as an ExecutionException wrapping DASystemException.
     */
    String serverName() throws TimeoutException, ExecutionException, InterruptedException {
        return comExecutor.submit(() -> {
            if (!isAvailable()) throw new DASystemException(new IllegalStateException("DLL not available"));
            if (connectedUrl == null) throw new DASystemException(new IllegalStateException("Container not connected"));

            Variant v = ActiveXComponent.call(dispatchHandle.getDispatch(), "ServerName");
            String serverName = v.getString();
            v.safeRelease();

            return serverName;
        }).get(META_OP_WAIT.getSeconds(), TimeUnit.SECONDS);
    }

    String vendorInfo() throws TimeoutException, ExecutionException, InterruptedException {
        return comExecutor.submit(() -> {
            if (!isAvailable()) throw new DASystemException(new IllegalStateException("DLL not available"));
            if (connectedUrl == null) throw new DASystemException(new IllegalStateException("Container not connected"));

            Variant v = ActiveXComponent.call(dispatchHandle.getDispatch(), "VendorInfo");
            String vendorInfo = v.getString();
            v.safeRelease();

            return vendorInfo;
        }).get(META_OP_WAIT.getSeconds(), TimeUnit.SECONDS);
    }

    /**
     * The COM date becomes a java.util.Date first and then a Milo DateTime; the time getters below
     * do the same.
     */
    DateTime startTime() throws ExecutionException, InterruptedException, TimeoutException {
        return comExecutor.submit(() -> {
            if (!isAvailable()) throw new DASystemException(new IllegalStateException("DLL not available"));
            if (connectedUrl == null) throw new DASystemException(new IllegalStateException("Container not connected"));

            Variant v = ActiveXComponent.call(dispatchHandle.getDispatch(), "StartTime");
            Date startTime = v.getJavaDate();
            v.safeRelease();

            return new DateTime(startTime);
        }).get(META_OP_WAIT.getSeconds(), TimeUnit.SECONDS);
    }

    DateTime currentTime() throws ExecutionException, InterruptedException, TimeoutException {
        return comExecutor.submit(() -> {
            if (!isAvailable()) throw new DASystemException(new IllegalStateException("DLL not available"));
            if (connectedUrl == null) throw new DASystemException(new IllegalStateException("Container not connected"));

            Variant v = ActiveXComponent.call(dispatchHandle.getDispatch(), "CurrentTime");
            Date currentTime = v.getJavaDate();
            v.safeRelease();

            return new DateTime(currentTime);
        }).get(META_OP_WAIT.getSeconds(), TimeUnit.SECONDS);
    }

    DateTime lastUpdateTime() throws ExecutionException, InterruptedException, TimeoutException {
        return comExecutor.submit(() -> {
            if (!isAvailable()) throw new DASystemException(new IllegalStateException("DLL not available"));
            if (connectedUrl == null) throw new DASystemException(new IllegalStateException("Container not connected"));

            Variant v = ActiveXComponent.call(dispatchHandle.getDispatch(), "LastUpdateTime");
            Date lastUpdateTime = v.getJavaDate();
            v.safeRelease();

            return new DateTime(lastUpdateTime);
        }).get(META_OP_WAIT.getSeconds(), TimeUnit.SECONDS);
    }

    /**
     * The int read from the Variant is boxed; minorVersion and buildNumber follow the same steps.
     */
    Integer majorVersion() throws ExecutionException, InterruptedException, TimeoutException {
        return comExecutor.submit(() -> {
            if (!isAvailable()) throw new DASystemException(new IllegalStateException("DLL not available"));
            if (connectedUrl == null) throw new DASystemException(new IllegalStateException("Container not connected"));

            Variant v = ActiveXComponent.call(dispatchHandle.getDispatch(), "MajorVersion");
            int majorVersion = v.getInt();
            v.safeRelease();

            return majorVersion;
        }).get(META_OP_WAIT.getSeconds(), TimeUnit.SECONDS);
    }

    Integer minorVersion() throws ExecutionException, InterruptedException, TimeoutException {
        return comExecutor.submit(() -> {
            if (!isAvailable()) throw new DASystemException(new IllegalStateException("DLL not available"));
            if (connectedUrl == null) throw new DASystemException(new IllegalStateException("Container not connected"));

            Variant v = ActiveXComponent.call(dispatchHandle.getDispatch(), "MinorVersion");
            int minorVersion = v.getInt();
            v.safeRelease();

            return minorVersion;
        }).get(META_OP_WAIT.getSeconds(), TimeUnit.SECONDS);
    }


    Integer buildNumber() throws ExecutionException, InterruptedException, TimeoutException {
        return comExecutor.submit(() -> {
            if (!isAvailable()) throw new DASystemException(new IllegalStateException("DLL not available"));
            if (connectedUrl == null) throw new DASystemException(new IllegalStateException("Container not connected"));

            Variant v = ActiveXComponent.call(dispatchHandle.getDispatch(), "BuildNumber");
            int buildNumber = v.getInt();
            v.safeRelease();

            return buildNumber;
        }).get(META_OP_WAIT.getSeconds(), TimeUnit.SECONDS);
    }

    /**
     * Builds a fresh variant from the value, in array or scalar form as isArray chooses. It calls
     * Write on the item and releases the result. Checked bridge exceptions become
     * RuntimeException, which get rethrows as ExecutionException.
     */
    void write(ClosableCOM node, IntermediateValue value) throws TimeoutException, ExecutionException, InterruptedException {
        Future<?> future = comExecutor.submit(() -> {
            try (ClosableCOM variant = new ClosableCOM()) {
                if (value.isArray()) {
                    ClosableCOM.putArrayVariantValue(variant, value.value(), value.type());
                } else {
                    ClosableCOM.putSingleVariantValue(variant, value.value(), value.type());
                }

                Variant v = ActiveXComponent.call(node.getDispatch(), "Write", variant.getVariant());
                v.safeRelease();

            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });

        try {
            future.get(ITEM_OP_WAIT.getSeconds(), TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // Cancels without interrupting: a write still queued is dropped, but one already
            // running on the COM thread finishes; the TimeoutException is rethrown.
            future.cancel(false);
            throw e;
        }
    }

    <KEY> Map<KEY, IntermediateValue> read(Map<KEY, ClosableCOM> endPoints) throws TimeoutException, ExecutionException, InterruptedException {
        // Reads all endpoints in one task, so the batch holds the COM thread once and the result
        // has exactly the input keys. A failing item does not fail the batch: its key maps to an
        // ERROR value with a null payload, a status interpreted from BAD and the current time.
        Future<Map<KEY, IntermediateValue>> future = comExecutor.submit(() -> {
            Map<KEY, IntermediateValue> resultMap = new HashMap<>();

            for (Map.Entry<KEY, ClosableCOM> entry : endPoints.entrySet()) {
                try {
                    resultMap.put(entry.getKey(), readSingle(entry.getValue()));
                } catch (Exception ex) {
                    resultMap.put(entry.getKey(), new IntermediateValue(
                            null,
                            IntermediateValueType.ERROR,
                            InterpretedStatus.interpretDaQuality(DaValueStatus.BAD.getStatusCode()),
                            new DateTime()
                    ));
                }

            }

            return resultMap;
        });

        try {
            return future.get(ITEM_OP_WAIT.getSeconds(), TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            future.cancel(false);
            throw e;
        }
    }

    /**
     * The three variants created with (0, true) act as output arguments of Read. They receive
     * value, quality and timestamp and are closed when the method returns.
     */
    private IntermediateValue readSingle(ClosableCOM subscription) throws Exception {
        try (ClosableCOM value = new ClosableCOM(0, true);
             ClosableCOM quality = new ClosableCOM(0, true);
             ClosableCOM timestamp = new ClosableCOM(0, true);
        ) {
            // first argument is the OPC data source
            Variant v = ActiveXComponent.call(
                    subscription.getDispatch(),
                    "Read",
                    1,
                    value.getVariant(),
                    quality.getVariant(),
                    timestamp.getVariant()
            );
            v.safeRelease();
            // Quality, type and converted value are all taken inside the try block, because the
            // variants they come from are closed at its end.
            InterpretedStatus interpretedStatus = InterpretedStatus.interpretDaQuality(quality.getInt());

            IntermediateValueType type = IntermediateValueType.getIntermediateValueTypeFromVariantType(value.getvt());
            Object obj = IntermediateValueType.convertToUA(value.getVariant());
            return new IntermediateValue(obj, type, interpretedStatus, new DateTime(timestamp.getJavaDate()));
        }

    }

    /**
     * Runs under the thirty-second limit. connect records the URL before the group is created, so
     * if group creation fails the URL stays set while the RuntimeException reaches the caller as
     * ExecutionException.
     */
    public void connectTo(String url) throws TimeoutException, ExecutionException, InterruptedException {
        // After connecting, a group named "DaUa" is created and its OPCItems collection is kept
        // for subscribeTo. The group and group-collection wrappers are closed, but opcItems stays
        // open until the next connectTo replaces it.
        comExecutor.submit(() -> {
            try {
                connect(url);

                try (ClosableCOM opcGroups = getOPCGroups();
                     ClosableCOM opcGroup = addGroup(Objects.requireNonNull(opcGroups), "DaUa")) {
                    // Closes the previous items wrapper before replacing it, so a reconnect keeps
                    // one live collection.
                    if (opcItems != null) opcItems.close();
                    opcItems = addItems(Objects.requireNonNull(opcGroup));
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }).get(CONNECT_OP_WAIT.getSeconds(), TimeUnit.SECONDS);
    }

    /**
     * The URL is recorded only after Connect returns without throwing; this runs on the COM thread
     * inside connectTo.
     */
    private void connect(String serverUrl) throws Exception {
        if (!isAvailable()) throw new IllegalStateException("DLL not available");

        Variant v = ActiveXComponent.call(dispatchHandle.getDispatch(), "Connect", serverUrl);
        v.safeRelease();
        this.connectedUrl = serverUrl;
    }

    /**
     * Waits ten seconds and clears the URL, so the connected-only methods refuse again afterwards;
     * throws when the client is unavailable.
     */
    void disconnect() throws Exception {
        comExecutor.submit(() -> {
            if (!isAvailable()) throw new IllegalStateException("DLL not available");

            Variant v = ActiveXComponent.call(dispatchHandle.getDispatch(), "Disconnect");
            v.safeRelease();
            this.connectedUrl = null;
        }).get(10, TimeUnit.SECONDS);
    }

    /**
     * The caller owns the returned wrapper and must close it.
     */
    private ClosableCOM getOPCGroups() throws Exception {
        if (!isAvailable()) throw new IllegalStateException("DLL not available");

        Variant opcGroups = ActiveXComponent.get(dispatchHandle.getDispatch(), "OPCGroups");
        return new ClosableCOM(opcGroups.getDispatch());
    }

    /**
     * Returns the wrapper for the new group; the caller closes it.
     */
    private ClosableCOM addGroup(ClosableCOM opcGroups, String groupName) throws Exception {
        Variant opcGroup = ActiveXComponent.call(opcGroups.getDispatch(), "Add", groupName);
        return new ClosableCOM(opcGroup);
    }

    private void removeGroup(ClosableCOM opcGroups, String groupName) throws Exception {
        Variant r = ActiveXComponent.call(opcGroups.getDispatch(), "Remove", groupName);
        r.safeRelease();
    }

    /**
     * The returned items wrapper is closed after browsing, but kept by connectTo for
     * subscriptions.
     */
    private ClosableCOM addItems(ClosableCOM opcGroup) throws Exception {
        Variant opcItems = ActiveXComponent.get(opcGroup.getDispatch(), "OPCItems");
        return new ClosableCOM(opcItems);
    }

    /**
     * Adds the path to the "DaUa" items collection under the given client handle. Returns the item
     * wrapper, which the caller owns and later passes to unsubscribe or uses for read and write.
     * Needs a prior connectTo, because opcItems is only set there.
     */
    public ClosableCOM subscribeTo(String nodePath, long clientHandle) throws TimeoutException, ExecutionException, InterruptedException {
        return comExecutor.submit(() -> addItem(opcItems, nodePath, clientHandle)).get(ITEM_OP_WAIT.getSeconds(), TimeUnit.SECONDS);
    }

    /**
     * Closes each handle on the COM thread; a failing close is ignored so the remaining handles
     * are still closed.
     */
    public void unsubscribe(Collection<ClosableCOM> subscriptionHandles) throws ExecutionException, InterruptedException, TimeoutException {
        comExecutor.submit(() -> {
            for (ClosableCOM handle : subscriptionHandles) {
                try {
                    handle.close();
                } catch (Exception ignored) {
                }
            }
        }).get(ITEM_OP_WAIT.getSeconds(), TimeUnit.SECONDS);
    }

    private ClosableCOM addItem(ClosableCOM opcItems, String nodePath, long clientHandle) throws Exception {
        Variant item = ActiveXComponent.call(opcItems.getDispatch(), "AddItem", nodePath, clientHandle);
        return new ClosableCOM(item);
    }

    /**
     * The array is taken from the call result before try-with-resources closes the result wrapper.
     */
    private SafeArray getOpcServers() throws Exception {
        if (!isAvailable()) throw new IllegalStateException("DLL not available");

        try (ClosableCOM retVal = dispatchHandle.call("GetOPCServers")) {
            return retVal.getVariant().toSafeArray();
        }
    }

    /**
     * Like item, getItemID and the property helpers below, this wraps the call result and closes
     * it once the Java value has been read.
     */
    private Integer count(ClosableCOM browserHandle) throws Exception {
        try (ClosableCOM v = browserHandle.call("Count")) {
            return v.getInt();
        }
    }

    /**
     * The browse loops pass indexes from 1 to Count.
     */
    private String item(ClosableCOM com, int i) throws Exception {
        try (ClosableCOM item = com.call("Item", i)) {
            return item.getString();
        }
    }

    private String getItemID(ClosableCOM com, String item) throws Exception {
        try (ClosableCOM tag = com.call("GetItemID", item)) {
            return tag.getString();
        }
    }

    private int getAccessRight(ClosableCOM opcItem) throws Exception {
        try (ClosableCOM accessRights = opcItem.call("AccessRights")) {
            return accessRights.getInt();
        }
    }

    /**
     * The short is a variant type code, which IntermediateValueType maps to a type and an array
     * flag.
     */
    private Short getCanonicalDataType(ClosableCOM opcItem) throws Exception {
        try (ClosableCOM cdt = opcItem.call("CanonicalDataType")) {
            return cdt.getVariant().getShort();
        }
    }

    /**
     * Adds a temporary group named "sampleGroup" so each leaf can be added as an item to read its
     * access rights and canonical type. MoveToRoot makes the walk start at the top whatever
     * position an earlier browse left. The finally removes the group even when browsing throws,
     * before the wrappers close.
     */
    private void browse(Tree root, ClosableCOM browserDispatch) throws Exception {
        final String sampleGroupName = "sampleGroup";
        try (ClosableCOM opcGroups = getOPCGroups();
             ClosableCOM sampleGroup = addGroup(Objects.requireNonNull(opcGroups), sampleGroupName);
             ClosableCOM sampleItems = addItems(Objects.requireNonNull(sampleGroup))
        ) {
            try {
                browserDispatch.callVoid("MoveToRoot");
                browseDaServer(sampleItems, root, browserDispatch);
            } finally {
                removeGroup(opcGroups, sampleGroupName);
            }
        }
    }

    /**
     * Visits leaves before branches. Each failure is logged and swallowed, so a bad level loses
     * only its leaves or only its branches, not the whole tree.
     */
    private void browseDaServer(ClosableCOM sampleItems, Tree parent, ClosableCOM browserDispatch) {
        LOG.trace("Entering branch {}", parent.name());

        try {
            browseLeaves(sampleItems, parent, browserDispatch);
        } catch (Exception e) {
            LOG.error("Failed to browse leaves on branch {}. Skipping leaves.", parent.name(), e);
        }

        try {
            browseBranches(sampleItems, parent, browserDispatch);
        } catch (Exception e) {
            LOG.error("Failed to browse branches on branch {}. Skipping branches.", parent.name(), e);
        }
    }

    private void browseLeaves(ClosableCOM sampleItems, Tree parent, ClosableCOM browserDispatch) throws Exception {
        // Switches the listing to leaves at the current position, so Count and Item below see
        // leaves only.
        browserDispatch.callVoid("ShowLeafs");
        int count = count(browserDispatch);

        for (int i = 1; i <= count; i++) {
            String itemName = null, itemID = null;

            try {
                itemName = item(browserDispatch, i);
                itemID = getItemID(browserDispatch, itemName);

                // Each leaf is added to the sample items with client handle 1 and closed as soon
                // as its access rights and type are read.
                try (ClosableCOM sampleItem = addItem(sampleItems, itemID, 1)) {
                    int accessRight = getAccessRight(sampleItem);
                    Short type = getCanonicalDataType(sampleItem);

                    IntermediateValueType ivt = IntermediateValueType.getIntermediateValueTypeFromVariantType(type);
                    // An unsupported type is only logged; the item is still added with a null
                    // type.
                    if (ivt == null) {
                        LOG.error("Found item {} with id {}. With unsupported type {}.", itemName, itemID, type);
                    }

                    // The item ID fills all three identifier slots.
                    Identifiers identifier = new Identifiers(itemID, itemID, itemID);
                    parent.nodes().add(new OPCDAItem(itemName, identifier,
                            ivt, IntermediateValueType.variantTypeIsArray(type),
                            DAHelper.variantToAccessRights(accessRight)));
                }

            } catch (Exception e) {
                LOG.error("Failed to browse leaf Item {} with itemID {}. Skipping it.", itemName, itemID, e);
            }
        }
    }

    private void browseBranches(ClosableCOM sampleItems, Tree parent, ClosableCOM browserDispatch) throws Exception {
        // Switches the listing to branches at the current position before Count reads it.
        browserDispatch.callVoid("ShowBranches");
        int count = count(browserDispatch);

        for (int i = 1; i <= count; i++) {
            String branchName = null;
            try {
                branchName = item(browserDispatch, i);

                // The child path joins the parent's path and name: under root (path "") branch "A"
                // gets path ".root", and its child "B" gets ".root.A".
                Tree branch = new Tree(branchName, parent.path() + "." + parent.name(), new ArrayList<>(), new ArrayList<>());
                // MoveDown, browse, then MoveUp restores this level. ShowBranches runs again
                // because the child's visit left the listing at the child. The branch is added to
                // its parent only after its subtree has been browsed.
                browserDispatch.callVoid("MoveDown", branchName);
                browseDaServer(sampleItems, branch, browserDispatch);
                parent.branches().add(branch);
                browserDispatch.callVoid("MoveUp");
                browserDispatch.callVoid("ShowBranches");

            } catch (Exception e) {
                LOG.error("Failed to browse branch {}. SKipping it", branchName, e);
            }
        }

    }
}
