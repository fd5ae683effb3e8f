/*
 * Lists this machine's active network interfaces for display and lookup. getInterfaceInfos returns
 * one entry per up interface that has an IPv4 address, holding its display name, its IPv4
 * addresses, host names resolved for them and a colon-separated MAC. getIfaceNamesForMacs maps
 * each usable MAC of an up interface to its interface name. Both swallow socket errors and return
 * whatever was collected. Unlike in LicenseUtils, MACs here keep their colon delimiters.
 */
package de.fenreren.opcdaproxy.license;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.server.util.HostnameUtil;

public final class NetInterfacesUtil {

    /**
     * macAddress is empty for interfaces whose hardware address is missing or shorter than 6
     * bytes.
     */
    public record InterfaceInfo(String name, List<String> addresses, List<String> hostnames, Optional<String> macAddress) {

    }

    private NetInterfacesUtil() {
    }

    public static List<InterfaceInfo> getInterfaceInfos() {
        List<InterfaceInfo> infos = new ArrayList<>();

        try {
            // Errors from one interface are caught inside the lambda so the others are still
            // processed. A failure to enumerate at all yields an empty list.
            NetworkInterface.getNetworkInterfaces().asIterator().forEachRemaining(iface -> {
                try {
                    if (iface.isUp()) {

                        String name = iface.getDisplayName();
                        byte[] macBytes = iface.getHardwareAddress();
                        String mac = null;
                        if (macBytes != null && macBytes.length >= 6) {
                            mac = macToString(macBytes);
                        }

                        // Only IPv4 addresses are kept. The Set removes duplicates, so the
                        // List.copyOf below gives immutable lists in no fixed order.
                        Set<String> ipAddresses = iface.inetAddresses()
                                .filter(Inet4Address.class::isInstance)
                                .map(InetAddress::getHostAddress)
                                .collect(Collectors.toSet());

                        // Each IPv4 address can contribute several names: its canonical name and
                        // its host name when either differs from the numeric form. The loopback
                        // address also adds localhost and the local host name. These reverse
                        // lookups can wait on name resolution, and the Set drops repeated names.
                        Set<String> hostnames = iface.inetAddresses()
                                .filter(Inet4Address.class::isInstance)
                                .<String>mapMulti((inetAddress, consumer) -> {
                                    String fqdn = inetAddress.getCanonicalHostName();
                                    if (!fqdn.equals(inetAddress.getHostAddress())) {
                                        consumer.accept(fqdn);
                                    }
                                    if (inetAddress.getHostAddress().equals("127.0.0.1")) {
                                        consumer.accept("localhost");
                                        try {
                                            // If the local host lookup fails, that name is simply
                                            // left out.
                                            consumer.accept(InetAddress.getLocalHost().getHostName());
                                        } catch (UnknownHostException e) {
                                        }
                                    }
                                    String hostName = inetAddress.getHostName();
                                    if (!hostName.equals(inetAddress.getHostAddress())) {
                                        consumer.accept(hostName);
                                    }
                                })
                                .collect(Collectors.toSet());

                        // Interfaces with no IPv4 address are skipped, even when they are up and
                        // have a MAC.
                        if (!ipAddresses.isEmpty()) {
                            infos.add(new InterfaceInfo(name, List.copyOf(ipAddresses), List.copyOf(hostnames), Optional.ofNullable(mac)));
                        }
                    }
                } catch (Exception e) {
                }
            });
        } catch (SocketException se) {
        }

        return infos;
    }
	
    /**
     * Keyed by MAC, so when two interfaces share a MAC only the name seen last is kept.
     */
    public static Map<String, String> getIfaceNamesForMacs(){
        Map<String, String> macs = new HashMap<>();
        try {
            NetworkInterface.getNetworkInterfaces().asIterator().forEachRemaining(iface -> {
                try {
                    if (iface.isUp()) {
                        byte[] macBytes = iface.getHardwareAddress();
                        if (macBytes != null && macBytes.length >= 6) {
                            String name = iface.getDisplayName();
                            String mac = macToString(macBytes);
                            macs.put(mac, name);
                        }
                    }
                } catch (SocketException e) {
                }
            });
        } catch (SocketException e) {
        }
        return macs;
    }

    private static String macToString(final byte[] mac) {
        // Formats the bytes as lower-case hex pairs joined by colons, so six bytes give a
        // 17-character string.
        return HexFormat.ofDelimiter(":").formatHex(mac);
    }



    /**
     * Prints the interface infos, then the host name and the names Milo's HostnameUtil reports for
     * the wildcard bind address, for manual inspection.
     */
    public static void main(String[] args) throws UnknownHostException {
        NetInterfacesUtil.getInterfaceInfos().forEach(System.out::println);
      
    	System.out.println("milo");
    	System.out.println(HostnameUtil.getHostname());
    	System.out.println(HostnameUtil.getHostnames("0.0.0.0"));
    
    }
}
