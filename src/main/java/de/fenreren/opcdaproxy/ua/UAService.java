/*
 * Exposes the items of an OPC DA server through an embedded OPC UA server built on Eclipse Milo.
 * The constructor fixes the security settings from the configuration. init must run next to build
 * the endpoints, certificates and namespace, and only then may start, bindTree and stop be used.
 * The inner namespace keeps a map from UA variable node ids to DA identifiers. In the read-only
 * and read-write access modes, a UA read of mapped nodes becomes one batched queueRead on the DA
 * service, and the results are stored in the nodes before Milo answers from them. Writes are
 * refused, and a ServerStatus object mirrors the DA server's state and connection.
 */
package de.fenreren.opcdaproxy.ua;

import de.fenreren.opcdaproxy.IService;
import de.fenreren.opcdaproxy.config.UAConfig;
import de.fenreren.opcdaproxy.da.DAConnectionStatus;
import de.fenreren.opcdaproxy.da.DAServerInfo;
import de.fenreren.opcdaproxy.da.DAServerState;
import de.fenreren.opcdaproxy.da.IDAService;
import de.fenreren.opcdaproxy.license.NetInterfacesUtil;
import de.fenreren.opcdaproxy.mapping.AccessRights;
import de.fenreren.opcdaproxy.mapping.Identifiers;
import de.fenreren.opcdaproxy.mapping.IntermediateResult;
import de.fenreren.opcdaproxy.mapping.IntermediateValue;
import de.fenreren.opcdaproxy.mapping.IntermediateValueType;
import de.fenreren.opcdaproxy.mapping.OPCDAItem;
import de.fenreren.opcdaproxy.mapping.Tree;

import java.lang.reflect.Array;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.sdk.core.QualifiedProperty;
import org.eclipse.milo.opcua.sdk.core.Reference;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.DataItem;
import org.eclipse.milo.opcua.sdk.server.api.ManagedNamespaceWithLifecycle;
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices;
import org.eclipse.milo.opcua.sdk.server.identity.AnonymousIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaObjectNode;
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode;
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.enumerated.UserTokenType;
import org.eclipse.milo.opcua.stack.core.types.structured.BuildInfo;
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.UserTokenPolicy;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;
import org.eclipse.milo.opcua.stack.core.util.validation.CertificateValidationUtil;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.eclipse.milo.opcua.stack.server.security.ServerCertificateValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UAService implements IService {

    private static final Logger LOG = LoggerFactory.getLogger(UAService.class);
    private static final String MANUFACTURER_NAME = "Acme Automation";
    private static final String PRODUCT_NAME = "OPC DA GATEWAY CX";
    private static final String PRODUCT_URI = "urn:com:acme:opcda:gatewaycx";
    /**
     * Build information the UA server reports; version, short build string and build time come
     * from the application's BuildInfo class, with the build time passed through an Instant to
     * become a UA DateTime.
     */
    private static final BuildInfo BUILD_INFO = new BuildInfo(
            PRODUCT_URI,
            MANUFACTURER_NAME,
            PRODUCT_NAME,
            de.fenreren.opcdaproxy.BuildInfo.getVersion(),
            de.fenreren.opcdaproxy.BuildInfo.getBuildInfoShort(),
            new DateTime(de.fenreren.opcdaproxy.BuildInfo.getBuildTime().toInstant())
    );

    private final UAConfig config;
    private final UAAccessMode uaAccessMode;
    private final Predicate<String> passwordChecker;
    /**
     * Both stay null until init has run; getUaUrls checks for that, while start, stop and bindTree
     * assume init was called first.
     */
    OpcUaServer server;
    UANamespace uaNamespace;
    private final IDAService daService;

    private final String applicationUri;

    private final MessageSecurityMode messageSecurityMode;
    private final UserTokenType userTokenType;
    private final SecurityPolicy securityPolicy;
    /**
     * The only user name the identity validator accepts when security is enabled; getUaSecurity
     * reports it.
     */
    private final String username = "opcda";

    /**
     * The three security fields are chosen together from one flag, so the endpoints, the token
     * policy and getUaSecurity always agree; the application URI is the product URI, a colon and
     * the configured application UUID.
     */
    public UAService(UAConfig config, IDAService daService, UAAccessMode uaAccessMode, Predicate<String> passwordChecker) {
        this.config = config;
        this.daService = daService;
        this.uaAccessMode = uaAccessMode;
        this.passwordChecker = passwordChecker;
        this.applicationUri = PRODUCT_URI + ":" + this.config.applicationUuid();

        if (config.securityEnabled()) {
            messageSecurityMode = MessageSecurityMode.SignAndEncrypt;
            userTokenType = UserTokenType.UserName;
            securityPolicy = SecurityPolicy.Basic256Sha256;
        } else {
            messageSecurityMode = MessageSecurityMode.None;
            userTokenType = UserTokenType.Anonymous;
            securityPolicy = SecurityPolicy.None;
        }
    }

    private String deriveBrowseRootName() {
        if (daService.getCurrentServerInfo().url() == null || daService.getCurrentServerInfo().url().isBlank()) {
            return "disconnected";
        }
        String currentServer = daService.getCurrentServerInfo().url();
        return currentServer.replaceAll("[^a-zA-Z0-9._-]", "");
    }

    /**
     * Works on a copy, so the caller's builder can still be reused; every endpoint gets the binary
     * TCP transport on the given port.
     */
    private static EndpointConfiguration buildTcpEndpoint(EndpointConfiguration.Builder base, int port) {
        return base.copy()
                .setTransportProfile(TransportProfile.TCP_UASC_UABINARY)
                .setBindPort(port)
                .build();
    }

    @Override
    public void init() throws Exception {
        // Insertion-ordered set, so endpoints keep the order in which hostnames are visited.
        Set<EndpointConfiguration> endpointConfigurations = new LinkedHashSet<>();
        List<String> bindAddresses = new ArrayList<>();
        bindAddresses.add("0.0.0.0");

        Set<String> hostnames = new LinkedHashSet<>();
        NetInterfacesUtil.getInterfaceInfos().forEach(interfaceInfo -> {
            hostnames.addAll(interfaceInfo.addresses());
            hostnames.addAll(interfaceInfo.hostnames());
        });
        // The reference hostname picks the certificate used for all endpoints; it is the external
        // hostname when one is configured, otherwise localhost.
        String referenceHostname = "localhost";
        if (!config.externalHostname().isBlank()) {
            hostnames.add(config.externalHostname());
            referenceHostname = config.externalHostname();
        }
        hostnames.add("localhost");
        hostnames.add("127.0.0.1");


        // Both stay null when security is disabled, and the null loader is then handed to the
        // server config as certificate manager.
        ServerCertificateLoader certificateLoader = null;
        ServerCertificateLoader.CertRecord oldestCertWithReferenceHostname = null;
        if (config.securityEnabled()) {
            certificateLoader = new ServerCertificateLoader(applicationUri, PRODUCT_NAME, MANUFACTURER_NAME, hostnames, Paths.get("keystore.p12"), config.keystorePassword());

            // Reuses the oldest stored certificate that covers the reference hostname; only if
            // none exists are certificates generated for all collected hostnames and the lookup
            // repeated.
            Optional<ServerCertificateLoader.CertRecord> certOptional = certificateLoader.getOldestCertificateWithHostname(referenceHostname);
            if (certOptional.isPresent()) {
                oldestCertWithReferenceHostname = certOptional.get();
            } else {
                certificateLoader.ensureCertificatesExistForHostnames(hostnames);
                // If the second lookup still finds nothing, get throws NoSuchElementException and
                // init fails.
                oldestCertWithReferenceHostname = certificateLoader.getOldestCertificateWithHostname(referenceHostname).get();
            }
            LOG.info("UA: Using certificate {} generated on {} for endpoints", oldestCertWithReferenceHostname.fingerprint(), oldestCertWithReferenceHostname.creationDate());
        }

        // Each hostname yields one endpoint at "/" and one at "/discovery"; with one bind address
        // and five distinct hostnames that makes ten endpoint configurations.
        for (String bindAddress : bindAddresses) {
            for (String hostname : hostnames) {
                EndpointConfiguration.Builder builder = EndpointConfiguration.newBuilder()
                        .setBindAddress(bindAddress)
                        .setHostname(hostname)
                        .setPath("/");

                if (config.securityEnabled()) {
                    // The security settings go on a copy so the plain builder stays free of them
                    // for the discovery endpoint built below.
                    EndpointConfiguration.Builder secureBuilder = builder.copy();
                    secureBuilder
                            .setSecurityMode(messageSecurityMode)
                            .setCertificate(oldestCertWithReferenceHostname.certificate())
                            .addTokenPolicy(UserTokenPolicy.builder()
                                    .tokenType(userTokenType)
                                    .securityPolicyUri(securityPolicy.getUri())
                                    .build())
                            .setSecurityPolicy(securityPolicy);

                    endpointConfigurations.add(buildTcpEndpoint(secureBuilder, config.port()));
                } else {
                    endpointConfigurations.add(buildTcpEndpoint(builder, config.port()));
                }

                // Built from the plain builder, not the secure copy, so it carries none of the
                // security mode, certificate or token policy set above.
                EndpointConfiguration.Builder discoveryBuilder = builder.copy()
                        .setPath("/discovery");
                endpointConfigurations.add(buildTcpEndpoint(discoveryBuilder, config.port()));
            }
        }

        OpcUaServerConfig serverConfig = OpcUaServerConfig.builder()
                .setApplicationUri(applicationUri)
                .setApplicationName(LocalizedText.english(MANUFACTURER_NAME + " - " + PRODUCT_NAME))
                .setEndpoints(endpointConfigurations)
                .setBuildInfo(BUILD_INFO)
                .setProductUri(PRODUCT_URI)
                .setIdentityValidator(config.securityEnabled() ? new UsernameIdentityValidator(false, authChallenge -> {
                    String password = authChallenge.getPassword();
                    return authChallenge.getUsername().equals(username) && passwordChecker.test(password);
                }) : AnonymousIdentityValidator.INSTANCE)
                .setCertificateManager(certificateLoader)
                .setCertificateValidator(new ServerCertificateValidator() {
                    @Override
                    public void validateCertificateChain(List<X509Certificate> certificateChain, String authType) throws UaException {
                        validateCertificateChain(certificateChain);
                    }

                    @Override
                    public void validateCertificateChain(List<X509Certificate> certificateChain) throws UaException {
                        // expired or not yet valid client certificates are refused
                        for (X509Certificate certificate : certificateChain) {
                            // The end-entity flag is true only for the first element of the chain,
                            // the client's own certificate, compared by reference.
                            CertificateValidationUtil.checkValidity(certificate, certificate == certificateChain.get(0));
                        }
                    }
                })
                .build();
        server = new OpcUaServer(serverConfig);

        // The namespace URI is the application URI, ":da:" and the sanitised root name, so it
        // changes when the DA server URL does.
        String browseRootName = deriveBrowseRootName();
        String uaNamespaceUri = applicationUri + ":da:" + browseRootName;
        // The URI is entered at index 10 in the server's namespace table before the namespace
        // object is created with the same URI.
        server.getNamespaceTable().putUri(uaNamespaceUri, UShort.valueOf(10));
        uaNamespace = new UANamespace(server, browseRootName, uaNamespaceUri);

        LOG.debug("Initialized UA-Service");
    }

    @Override
    public void start() {
        // The namespace starts before the server, and the server start blocks on its future until
        // it completes.
        try {
            uaNamespace.startup();
            server.startup().get();
        } catch (InterruptedException | ExecutionException e) {
            // Interruption and start failures surface as an unchecked exception, so start declares
            // no checked exceptions.
            throw new RuntimeException(e);
        }
        LOG.trace("Started UA-Service");
    }

    @Override
    public void stop() {
        // The namespace shuts down before the server.
        uaNamespace.shutdown();
        server.shutdown();
        LOG.trace("Stopped UA-Service");
    }

    /**
     * Mirrors the DA tree below the DA folder; the nodes add to what is already bound, so a later
     * tree goes through replaceTree instead.
     */
    public void bindTree(Tree tree) {
        uaNamespace.bindNodes(tree);
    }

    /**
     * Returns one URL per endpoint description the server reports, and an empty list before init
     * or when the server reports none.
     */
    public List<String> getUaUrls() {
        List<String> urls = new ArrayList<>();
        if (server != null) {
            List<EndpointDescription> endpointDescriptions = server.getEndpointDescriptions();
            if (endpointDescriptions != null) {
                for (EndpointDescription desc : endpointDescriptions) {
                    urls.add(desc.getEndpointUrl());
                }
            }
        }
        return urls;
    }

    public record UaSecurity(SecurityPolicy securityPolicy, MessageSecurityMode messageSecurityMode, UserTokenType authentication, String username) {
    }

    public UaSecurity getUaSecurity() {
        // The user name is reported only for user-name authentication; with anonymous access it is
        // an empty string.
        String uaUsername = this.userTokenType == UserTokenType.UserName ? this.username : "";

        return new UaSecurity(this.securityPolicy, this.messageSecurityMode, this.userTokenType, uaUsername);
    }

    /**
     * Ties a UA variable node to the DA identifiers used for queueRead and to the value type
     * chosen when the node was created.
     */
    record MappedVariableNode(UaVariableNode node, Identifiers identifiers,
                              IntermediateValueType intermediateValueType) {
    }

    /**
     * Milo namespace holding the DA tree, the status object and a subscription model; it overrides
     * read to fetch live DA values and write to refuse every change.
     */
    class UANamespace extends ManagedNamespaceWithLifecycle {

        /**
         * Maps each variable node id to its DA item; read uses it to pick which requested nodes
         * need a DA read, and replaceTree clears it before rebinding.
         */
        private final HashMap<NodeId, MappedVariableNode> endpoints = new HashMap<>();
        private UaFolderNode daServerFolder;
        private UaFolderNode daRootFolder;
        private UaObjectNode metaNode;
        private final SubscriptionModel subscriptionModel;

        /**
         * Builds the fixed part of the address space: a root folder named after the DA server, a
         * DA folder and a ServerStatus object beneath it; the subscription model is registered
         * with the lifecycle manager so it starts and stops with the namespace.
         */
        UANamespace(OpcUaServer server, String rootName, String uaNamespaceUri) {
            super(server, uaNamespaceUri);
            subscriptionModel = new SubscriptionModel(server, this);
            getLifecycleManager().addLifecycle(subscriptionModel);
            daServerFolder = new UaFolderNode(getNodeContext(), newNodeId(rootName), newQualifiedName(rootName), LocalizedText.english(rootName));
            getNodeManager().addNode(daServerFolder);
            // An inverse Organizes reference to the standard Objects folder makes the root folder
            // appear under Objects when clients browse.
            daServerFolder.addReference(new Reference(daServerFolder.getNodeId(),
                    org.eclipse.milo.opcua.stack.core.Identifiers.Organizes,
                    org.eclipse.milo.opcua.stack.core.Identifiers.ObjectsFolder.expanded(), false));
            daRootFolder = new UaFolderNode(getNodeContext(), newNodeId(applicationUri + ":" + rootName + ":DA"), newQualifiedName("DA"), LocalizedText.english("DA"));
            getNodeManager().addNode(daRootFolder);
            daServerFolder.addOrganizes(daRootFolder);

            metaNode = new UaObjectNode.UaObjectNodeBuilder(getNodeContext())
                    .setNodeId(newNodeId(applicationUri + ":ServerStatus"))
                    .setBrowseName(newQualifiedName("ServerStatus"))
                    .setDisplayName(LocalizedText.english("ServerStatus"))
                    .build();
            getNodeManager().addNode(metaNode);
            daServerFolder.addOrganizes(metaNode);

            // Filling the status properties here means they exist before the first read arrives.
            updateMetaNode(daService.getCurrentServerInfo(), daService.getState(), daService.getStatus());
        }

        @Override
        public void read(AttributeServices.ReadContext context, Double maxAge, TimestampsToReturn timestamps, List<ReadValueId> readValueIds) {
            // In any access mode other than READ_ONLY and READ_WRITE, values are served from the
            // nodes as they stand, with no DA read and no status refresh.
            if (uaAccessMode != UAAccessMode.READ_ONLY && uaAccessMode != UAAccessMode.READ_WRITE) {
                super.read(context, maxAge, timestamps, readValueIds);
                return;
            }

            // are we also reading from meta node? then update it from current metrics
            if (readValueIds.stream().map(ReadValueId::getNodeId).anyMatch(readNodeId -> metaNode.getNodeManager().getNode(readNodeId).isPresent())) {
                updateMetaNode(daService.getCurrentServerInfo(), daService.getState(), daService.getStatus());
            }
            // read the mapped DA items and update the corresponding variable nodes
            try {
                // Only requested ids found in the endpoints map are read from DA, each once thanks
                // to distinct; if two nodes share the same identifiers, toMap throws and the outer
                // catch logs it, leaving node values as they were.
                Map<Identifiers, NodeId> ids = readValueIds.stream()
                        .map(ReadValueId::getNodeId)
                        .distinct()
                        .filter(endpoints::containsKey)
                        .collect(Collectors.toMap(n -> endpoints.get(n).identifiers, Function.identity())
                        );

                // All mapped items go to the DA service in one batch; the result map is keyed by
                // the same identifiers and is used to find each node again.
                Map<Identifiers, IntermediateResult> readResults = daService.queueRead(ids.keySet());
                for (Map.Entry<Identifiers, IntermediateResult> result : readResults.entrySet()) {
                    // A result whose key was not requested finds no node, is logged and skipped;
                    // nodes with no result keep their previous value.
                    MappedVariableNode endpoint = endpoints.get(ids.get(result.getKey()));
                    if (endpoint == null) {
                        LOG.error("Cannot find node {}, a miss match to the internal structure happened", result.getKey());
                        continue;
                    }
                    try {
                        IntermediateResult intermediateResult = result.getValue();
                        switch (intermediateResult.status()) {
                            case GOOD -> {
                                IntermediateValue intermediateValue = intermediateResult.value();
                                // A good result stores the DA value with its own quality mapped to
                                // a UA status and its DA timestamp as source time.
                                Variant variant = new Variant(intermediateValue.value());
                                endpoint.node.setValue(DataValue.newValue()
                                        .setValue(variant)
                                        .setStatus(intermediateValue.status().uaStatus())
                                        .setSourceTime(intermediateValue.timestamp())
                                        .build());
                                // Arrays get one dimension equal to their length, so a
                                // five-element array sets ArrayDimensions to [5]; scalars clear
                                // the dimensions.
                                if (intermediateValue.isArray()) {
                                    endpoint.node.setArrayDimensions(new UInteger[]{UInteger.valueOf(Array.getLength(intermediateValue.value()))});
                                } else {
                                    endpoint.node.setArrayDimensions(null);
                                }
                            }
                            // Each failure kind maps to its own Bad status with a null value, no
                            // source time and the current time as server timestamp.
                            case TIMEOUT -> endpoint.node.setValue(new DataValue(Variant.NULL_VALUE, new StatusCode(StatusCodes.Bad_Timeout), DateTime.NULL_VALUE, DateTime.now()));
                            case INTERRUPTED -> endpoint.node.setValue(new DataValue(Variant.NULL_VALUE, new StatusCode(StatusCodes.Bad_RequestInterrupted), DateTime.NULL_VALUE, DateTime.now()));
                            case NODE_NOT_FOUND -> endpoint.node.setValue(new DataValue(Variant.NULL_VALUE, new StatusCode(StatusCodes.Bad_NodeIdUnknown), DateTime.NULL_VALUE, DateTime.now()));
                            case SERVICE_NOT_RUNNING -> endpoint.node.setValue(new DataValue(Variant.NULL_VALUE, new StatusCode(StatusCodes.Bad_DataUnavailable), DateTime.NULL_VALUE, DateTime.now()));
                            case UNEXPECTED_ERROR -> endpoint.node.setValue(new DataValue(Variant.NULL_VALUE, new StatusCode(StatusCodes.Bad_UnexpectedError), DateTime.NULL_VALUE, DateTime.now()));
                            case NOT_SUPPORTED -> endpoint.node.setValue(new DataValue(Variant.NULL_VALUE, new StatusCode(StatusCodes.Bad_NotSupported), DateTime.NULL_VALUE, DateTime.now()));
                        }
                    } catch (Exception e) {
                        // A failure while converting one result marks only that node with
                        // Bad_UnexpectedError and the loop goes on with the rest.
                        endpoint.node.setValue(new DataValue(Variant.NULL_VALUE, new StatusCode(StatusCodes.Bad_UnexpectedError), DateTime.NULL_VALUE, DateTime.now()));
                        LOG.warn("Could not read value for node '{}'", result.getKey().uaIdentifier());
                    }
                }
            } catch (Throwable e) {
                // Any failure in the DA round trip is logged and the read still completes,
                // answered from whatever values the nodes hold.
                LOG.error("Failed to read and update endpoints.", e);
            }

            // Milo answers the request from the node attributes just updated, including attributes
            // other than Value.
            super.read(context, maxAge, timestamps, readValueIds);
        }

        /**
         * One Bad_WriteNotSupported status per write value, in request order, so the response
         * length matches the request.
         */
        @Override
        public void write(AttributeServices.WriteContext context, List<WriteValue> writeValues) {
            // writing is not supported
            context.success(Collections.nCopies(writeValues.size(), new StatusCode(StatusCodes.Bad_WriteNotSupported)));
        }

        /**
         * Depth-first walk without recursion: three parallel stacks always hold the subtree, its
         * UA folder and its dotted path for the same entry, so they are pushed and popped
         * together.
         */
        private void bindNodes(Tree root) {
            Stack<Tree> treeStack = new Stack<>();
            Stack<UaFolderNode> folderStack = new Stack<>();
            Stack<String> pathStack = new Stack<>();

            treeStack.push(root);
            folderStack.push(daRootFolder);
            pathStack.push("");

            while (!treeStack.isEmpty()) {
                Tree tree = treeStack.pop();
                UaFolderNode folder = folderStack.pop();
                String path = pathStack.pop();

                for (Tree branch : tree.branches()) {
                    UaFolderNode folderNode = createFolderNode(path, folder, branch.name());
                    // The path equals the node id string createFolderNode gives the branch, so
                    // branch B under branch A gets path and node id "A.B".
                    String branchPath = path.isEmpty() ? branch.name() : path + "." + branch.name();
                    treeStack.push(branch);
                    folderStack.push(folderNode);
                    pathStack.push(branchPath);
                }

                for (OPCDAItem leaf : tree.nodes()) {
                    // Leaf nodes take their node id from the item's UA identifier, not from the
                    // folder path, and are placed in the folder of the subtree being processed.
                    UaVariableNode variableNode = createVariableNode(folder, leaf.displayName(), leaf.canonicalType(), leaf.identifier().uaIdentifier(), leaf.accessRights());
                    // A second leaf with the same node id replaces the earlier entry in the map.
                    endpoints.put(variableNode.getNodeId(), new MappedVariableNode(variableNode, leaf.identifier(), leaf.canonicalType()));
                }
            }
        }

        private UaFolderNode createFolderNode(String parentId, UaFolderNode parentFolder, String id) {
            // The empty parent id marks a top-level folder directly below the DA folder, which
            // gets just its own name as node id.
            String nodeId = parentId.isEmpty() ? id : parentId + "." + id;
            UaFolderNode newFolder = new UaFolderNode(getNodeContext(), newNodeId(nodeId),
                    newQualifiedName(id), LocalizedText.english(id));
            getNodeManager().addNode(newFolder);
            parentFolder.addOrganizes(newFolder);
            return newFolder;
        }

        private UaVariableNode createVariableNode(UaFolderNode parentFolder, String id, IntermediateValueType type, String uaIdentifier, AccessRights accessRights) {
            // the DA access rights are mapped, but the node is exposed read-only
            Set<AccessLevel> accessLevel = switch (accessRights) {
                case DA_READ_ONLY -> AccessLevel.READ_ONLY;
                case DA_WRITE_ONLY -> AccessLevel.WRITE_ONLY;
                case DA_READ_WRITE -> AccessLevel.READ_WRITE;
            };
            UaVariableNode variableNode = new UaVariableNode.UaVariableNodeBuilder(getNodeContext())
                    .setNodeId(newNodeId(uaIdentifier))
                    .setAccessLevel(AccessLevel.READ_ONLY)
                    .setUserAccessLevel(AccessLevel.READ_ONLY)
                    .setBrowseName(newQualifiedName(id))
                    .setDisplayName(LocalizedText.english(id))
                    .setDataType(UAHelper.intermediateTypeToNodeType(type))
                    .setTypeDefinition(org.eclipse.milo.opcua.stack.core.Identifiers.BaseDataVariableType)
                    .build();
            // Nodes start with Uncertain_InitialValue and no source time until the first read
            // stores a DA value.
            variableNode.setValue(new DataValue(Variant.NULL_VALUE, new StatusCode(StatusCodes.Uncertain_InitialValue), DateTime.NULL_VALUE, DateTime.now()));
            getNodeManager().addNode(variableNode);
            parentFolder.addOrganizes(variableNode);
            return variableNode;
        }

        /**
         * Writes the DA server's info, state and connection status as ten properties of the
         * ServerStatus object, such as URL, name, node count and times; setProperty is called for
         * each, both at construction and on refresh.
         */
        public void updateMetaNode(DAServerInfo info, DAServerState state, DAConnectionStatus status) {
            UaObjectNode node = metaNode;

            {
                // Each property is qualified with this namespace's URI and uses value rank -1,
                // meaning a scalar value.
                QualifiedProperty<String> property = new QualifiedProperty<>(getNamespaceUri(), "ServerUrl", org.eclipse.milo.opcua.stack.core.Identifiers.String.expanded(), -1, String.class);
                node.setProperty(property, info.url());
            }
            {
                QualifiedProperty<String> property = new QualifiedProperty<>(getNamespaceUri(), "VendorInfo", org.eclipse.milo.opcua.stack.core.Identifiers.String.expanded(), -1, String.class);
                node.setProperty(property, info.vendorInfo());
            }
            {
                QualifiedProperty<String> property = new QualifiedProperty<>(getNamespaceUri(), "ServerName", org.eclipse.milo.opcua.stack.core.Identifiers.String.expanded(), -1, String.class);
                node.setProperty(property, info.name());
            }
            {
                QualifiedProperty<String> property = new QualifiedProperty<>(getNamespaceUri(), "ServerState", org.eclipse.milo.opcua.stack.core.Identifiers.String.expanded(), -1, String.class);
                node.setProperty(property, state.toString());
            }
            {
                QualifiedProperty<Boolean> property = new QualifiedProperty<>(getNamespaceUri(), "ServerConnection", org.eclipse.milo.opcua.stack.core.Identifiers.Boolean.expanded(), -1, Boolean.class);
                node.setProperty(property, status.connected());
            }
            {
                QualifiedProperty<Integer> property = new QualifiedProperty<>(getNamespaceUri(), "NodeCount", org.eclipse.milo.opcua.stack.core.Identifiers.Integer.expanded(), -1, Integer.class);
                node.setProperty(property, status.nodeCount());
            }
            {
                QualifiedProperty<DateTime> property = new QualifiedProperty<>(getNamespaceUri(), "StartTime", org.eclipse.milo.opcua.stack.core.Identifiers.DateTime.expanded(), -1, DateTime.class);
                node.setProperty(property, info.startTime());
            }
            {
                QualifiedProperty<DateTime> property = new QualifiedProperty<>(getNamespaceUri(), "CurrentTime", org.eclipse.milo.opcua.stack.core.Identifiers.DateTime.expanded(), -1, DateTime.class);
                node.setProperty(property, info.currentTime());
            }
            {
                QualifiedProperty<DateTime> property = new QualifiedProperty<>(getNamespaceUri(), "LastUpdateTime", org.eclipse.milo.opcua.stack.core.Identifiers.DateTime.expanded(), -1, DateTime.class);
                node.setProperty(property, info.lastUpdateTime());
            }
            {
                QualifiedProperty<String> property = new QualifiedProperty<>(getNamespaceUri(), "SoftwareVersion", org.eclipse.milo.opcua.stack.core.Identifiers.String.expanded(), -1, String.class);
                node.setProperty(property, info.softwareVersion());
            }
        }

        @Override
        public void onDataItemsCreated(List<DataItem> dataItems) {
            // Subscription events for data items and monitored items are handed to the
            // subscription model created in the constructor, which manages sampling for them.
            subscriptionModel.onDataItemsCreated(dataItems);
        }

        @Override
        public void onDataItemsModified(List<DataItem> dataItems) {
            subscriptionModel.onDataItemsModified(dataItems);
        }

        @Override
        public void onDataItemsDeleted(List<DataItem> dataItems) {
            subscriptionModel.onDataItemsDeleted(dataItems);
        }

        @Override
        public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
            subscriptionModel.onMonitoringModeChanged(monitoredItems);
        }

        /**
         * Swaps in a new DA tree under the same root name: old nodes are removed, the endpoints
         * map cleared and the root folder rebuilt with its status object before the new tree is
         * bound.
         */
        public void replaceTree(Tree newTree) {
            // keep the current root name so the browse path stays stable
            String rootName = daServerFolder.getBrowseName().getName();
            // remove the old tree before rebuilding it; the DA folder and the status node stay
            daServerFolder.delete();
            // Removes every node organized below the DA folder, depth first; the DA folder node
            // itself is kept and reattached afterwards.
            deleteOrganized(daRootFolder);
            // Clearing before rebinding stops node ids of the old tree from still mapping to DA
            // items during read.
            endpoints.clear();

            daServerFolder = new UaFolderNode(getNodeContext(), newNodeId(rootName), newQualifiedName(rootName), LocalizedText.english(rootName));
            getNodeManager().addNode(daServerFolder);
            daServerFolder.addReference(new Reference(daServerFolder.getNodeId(),
                    org.eclipse.milo.opcua.stack.core.Identifiers.Organizes,
                    org.eclipse.milo.opcua.stack.core.Identifiers.ObjectsFolder.expanded(), false));
            daServerFolder.addOrganizes(daRootFolder);
            daServerFolder.addOrganizes(metaNode);
            bindNodes(newTree);
        }

        /**
         * Recursively deletes the targets of every forward Organizes reference, children before
         * their parent; the given node itself is not deleted here.
         */
        private void deleteOrganized(UaNode folder) {
            for (Reference reference : folder.getReferences()) {
                if (reference.isForward() && reference.getReferenceTypeId().equals(org.eclipse.milo.opcua.stack.core.Identifiers.Organizes)) {
                    // Targets are resolved through the server's namespace table, and a target this
                    // node manager does not hold is skipped.
                    getNodeManager().getNode(reference.getTargetNodeId(), getServer().getNamespaceTable()).ifPresent(node -> {
                        deleteOrganized(node);
                        node.delete();
                    });
                }
            }
        }
    }
}
