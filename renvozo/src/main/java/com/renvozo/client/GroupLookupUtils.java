/*
 * Checks whether a user belongs to a group in an LDAP directory. It can walk upward from the user
 * through memberOf values and parent DNs, or downward from the group through member values and
 * child entries. checkUserMemberShip is the public entry point and picks the direction from which
 * attribute name is given. One visited set of DNs is shared by every recursive call of a single
 * check, so each group is expanded at most once and circular group references end. Searches use
 * the simple paged results control and loop until the server returns an empty cookie.
 */
package com.renvozo.client;

import com.renvozo.RenvoZoProxyLdap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Connection;
import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.EntryNotFoundException;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.controls.SimplePagedResultsControl;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.messages.SearchResultReference;
import org.braledex.opendj.ldif.ConnectionEntryReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All methods are static and keep no fields between calls; the visited set passed along is the
 * only state shared within one membership check.
 */
public class GroupLookupUtils {

    /**
     * The logger is named after RenvoZoProxyLdap, so referral messages from here appear under that
     * logger's name.
     */
    private static final Logger logger = LoggerFactory.getLogger(RenvoZoProxyLdap.class.getName());

    /**
     * BASE_OBJECT checks the group entry itself. SINGLE_LEVEL then checks the entries directly
     * under the group DN, so users or subgroups placed beneath a group also count as members. A
     * group already in visited is not searched again, so groups that list each other end.
     */
    private static boolean checkUserMemberShipByGroup(Connection connection, String userDn, String groupDn, String memberAttribute, String userObjectClass, String groupObjectClass, Set<Dn> visited) throws Exception {
        if (!visited.add(Dn.valueOf(groupDn))) {
            return false;
        }
        if (checkUserMemberShipByGroup(connection, SearchScope.BASE_OBJECT, userDn, groupDn, memberAttribute, userObjectClass, groupObjectClass, visited)) {
            return true;
        }
        if (checkUserMemberShipByGroup(connection, SearchScope.SINGLE_LEVEL, userDn, groupDn, memberAttribute, userObjectClass, groupObjectClass, visited)) {
            return true;
        }
        return false;
    }

    /**
     * The filter returns both user and group entries. A user entry can only match by its own DN,
     * while any other entry is treated as a group and its member values are inspected.
     */
    private static boolean checkUserMemberShipByGroup(Connection connection, SearchScope scope, String userDn, String groupDn, String memberAttribute, String userObjectClass, String groupObjectClass, Set<Dn> visited) throws Exception {
        final ByteString bsPersonObjectClass = ByteString.valueOfUtf8(userObjectClass);
        String filter = String.format("(|(objectClass=%s)(objectClass=%s))", groupObjectClass, userObjectClass);
        // All entries are retrieved page by page.
        ByteString cookie = ByteString.empty();
        do {
            SearchRequest request = Requests.newSearchRequest(groupDn, scope, filter, "objectClass", memberAttribute);
            // The first request sends an empty cookie; each later request sends the cookie from
            // the previous result, with 50 entries per page.
            request.addControl(SimplePagedResultsControl.newControl(true, 50, cookie));
            try (ConnectionEntryReader reader = connection.search(request)) {
                while (reader.hasNext()) {
                    if (reader.isEntry()) {
                        SearchResultEntry entry = reader.readEntry();
                        List<ByteString> objectClass = Arrays.asList(entry.getAttribute("objectClass").toArray());
                        // An entry carrying userObjectClass is handled as a user even if it also
                        // has the group class, so its member values are never read.
                        if (objectClass.contains(bsPersonObjectClass)) {
                            if (entry.getName().equals(Dn.valueOf(userDn))) {
                                return true;
                            }
                        } else {
                            // findAny stops at the first matching value, so later member values
                            // and their nested groups are not searched once a match is found.
                            if (StreamSupport.stream(entry.getAllAttributes(memberAttribute).spliterator(), false)
                                    .filter(att -> {
                                        return att.stream().filter(a -> {
                                            try {
                                                if (Dn.valueOf(userDn).equals(Dn.valueOf(a.toString()))) {
                                                    return true;
                                                }
                                                // Values that are not groups, including every DN
                                                // starting with uid=, are skipped without recursion.
                                                if (!isGroup(connection, a.toString(), groupObjectClass)) {
                                                    return false;
                                                }
                                                // Recursion goes through the visited-checking
                                                // method, so a nested group is searched at both
                                                // scopes and a group reached twice returns false the
                                                // second time.
                                                return checkUserMemberShipByGroup(connection, userDn, a.toString(), memberAttribute, userObjectClass, groupObjectClass, visited);
                                            } catch (Exception e) {
                                                // A failure on one value is printed and counted as
                                                // no match, so the remaining values are still
                                                // checked.
                                                e.printStackTrace();
                                                return false;
                                            }
                                        }).findAny().isPresent();
                                    }).findAny().isPresent()) {
                                return true;
                            }
                            // In SINGLE_LEVEL scope, a child entry that is not a user is searched
                            // as a group in turn, so members of a subgroup placed beneath the
                            // group also count.
                            if (SearchScope.SINGLE_LEVEL.equals(scope)) {
                                if (checkUserMemberShipByGroup(connection, userDn, entry.getName().toString(), memberAttribute, userObjectClass, groupObjectClass, visited)) {
                                    return true;
                                }
                            }
                        }
                    } else {
                        // Got a reference.
                        SearchResultReference ref = reader.readReference();
                        logger.info(groupDn + " : reference - " + ref.getUris());
                    }
                }
                // An early return inside the try still closes the reader. An empty cookie in the
                // result control means the last page was read and ends the loop.
                cookie = reader.readResult().getControl(SimplePagedResultsControl.DECODER, new DecodeOptions()).getCookie();
            }
        } while (cookie.length() != 0);
        return false;
    }

    public static boolean isGroup(Connection connection, String entryDN, String groupObjectClass) throws LdapException {
        // DNs starting with uid= are taken as non-groups without a server round trip.
        if (entryDN.startsWith("uid=")) {
            return false;
        }
        final String filter = String.format("(objectClass=%s)", groupObjectClass);
        // A base search returns an entry only when entryDN itself has the group object class.
        SearchRequest r = Requests.newSearchRequest(entryDN, SearchScope.BASE_OBJECT, filter, "");
        try (ConnectionEntryReader reader = connection.search(r)) {
            if (reader.hasNext()) return true;
        } catch (final EntryNotFoundException e) {
        }
        // This is also reached when the entry does not exist, because EntryNotFoundException is
        // caught, so a dangling member value reads as not a group.
        return false;
    }

    /**
     * When both attribute names are given, memberOfAttribute is used and memberAttribute is
     * ignored; when neither is given an exception is thrown.
     */
    public static boolean checkUserMemberShip(Connection connection, String userDn, String groupDn, String memberOfAttribute, String memberAttribute, String userObjectClass, String groupObjectClass) throws Exception {
        // A user stored beneath the group counts without any search; for example, uid=u,ou=g,dc=x
        // is under ou=g,dc=x.
        if (Dn.valueOf(userDn).isSubordinateOrEqualTo(groupDn)) {
            return true;
        }
        if (memberOfAttribute != null) {
            final Set<Dn> visited = new HashSet<>();
            // Direct membership: the base search returns the user entry only if its memberOf
            // attribute holds groupDn, escaped as a filter value (RFC 4515).
            String filter = String.format("(&(objectClass=%s)(%s=%s))", userObjectClass, memberOfAttribute, groupDn.replace("\\", "\\5c")
                    .replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29").replace("\0", "\\00"));
            // The backslash is escaped first so the backslashes added by later replacements are
            // not escaped again; for example, cn=a(b) becomes cn=a\28b\29.
            try (ConnectionEntryReader reader = connection.search(userDn, SearchScope.BASE_OBJECT, filter, memberOfAttribute)) {
                if (reader.hasNext()) {
                    return true;
                }
            }
            // The direct check failed, so the user's memberOf values are read and each is walked
            // upward for indirect membership.
            filter = String.format("(objectClass=%s)", userObjectClass);
            SearchRequest r = Requests.newSearchRequest(userDn, SearchScope.BASE_OBJECT, filter, memberOfAttribute);
            try (ConnectionEntryReader reader = connection.search(r)) {
                if (reader.hasNext()) {
                    // A referral is only logged and does not count as membership.
                    if (!reader.isEntry()) {
                        // Got a reference.
                        SearchResultReference ref = reader.readReference();
                        logger.info(userDn + " : reference - " + ref.getUris());
                    } else {
                        SearchResultEntry entry = reader.readEntry();
                        if (StreamSupport.stream(entry.getAllAttributes(memberOfAttribute).spliterator(), false)
                                .filter(att -> {
                                    return att.stream().filter(a -> {
                                        try {
                                            // All values share one visited set, so a group
                                            // reachable from two values is expanded only once.
                                            return checkGroupMemberShip(connection, a.toString(), groupDn, memberOfAttribute, groupObjectClass, visited);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return false;
                                        }
                                    }).findAny().isPresent();
                                }).findAny().isPresent()) {
                            return true;
                        }
                    }
                }
            }
            // The user's parent entry is also walked as a possible group, which covers users
            // placed beneath a group whose own memberOf leads to groupDn.
            if (checkGroupMemberShip(connection, Dn.valueOf(userDn).parent().toString(), groupDn, memberOfAttribute, groupObjectClass, visited)) {
                return true;
            }
        } else if (memberAttribute != null) {
            // A fresh visited set is created for each downward check, so no groups are skipped on
            // account of an earlier call.
            if (checkUserMemberShipByGroup(connection, userDn, groupDn, memberAttribute, userObjectClass, groupObjectClass, new HashSet<>())) {
                return true;
            }
        } else {
            throw new Exception("memberOfAttribute or memberAttribute must be specified");
        }
        return false;
    }

    /**
     * Walks upward from baseGroupDn through memberOf values and parent DNs. The search filter only
     * returns entries with the group object class, so the walk stops at any entry that is not a
     * group, and at any entry already in visited, so memberOf cycles end.
     */
    private static boolean checkGroupMemberShip(Connection connection, String baseGroupDn, final String groupDn, String memberOfAttribute, String groupObjectClass, Set<Dn> visited) throws Exception {
        // The subordinate test runs before the visited test, so a DN under groupDn is accepted
        // even if it was seen before.
        if (Dn.valueOf(baseGroupDn).isSubordinateOrEqualTo(groupDn)) {
            return true;
        }
        if (!visited.add(Dn.valueOf(baseGroupDn))) {
            return false;
        }
        ByteString cookie = ByteString.empty();
        if (memberOfAttribute != null) {
            do {
                String filter = String.format("(objectClass=%s)", groupObjectClass);
                SearchRequest request = Requests.newSearchRequest(baseGroupDn, SearchScope.BASE_OBJECT, filter, memberOfAttribute);
                // A base search yields at most one entry, so a page size of 5 means the loop
                // normally ends after one page.
                request.addControl(SimplePagedResultsControl.newControl(true, 5, cookie));
                try (ConnectionEntryReader reader = connection.search(request)) {
                    while (reader.hasNext()) {
                        if (reader.isEntry()) {
                            SearchResultEntry entry = reader.readEntry();
                            if (StreamSupport.stream(entry.getAllAttributes(memberOfAttribute).spliterator(), false)
                                    .filter(att -> {
                                        return att.stream().filter(a -> {
                                            try {
                                                // Each memberOf value of this group is walked upward
                                                // in turn, sharing the caller's visited set.
                                                return checkGroupMemberShip(connection, a.toString(), groupDn, memberOfAttribute, groupObjectClass, visited);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                return false;
                                            }
                                        }).findAny().isPresent();
                                    }).findAny().isPresent()) {
                                return true;
                            }
                            // The parent of this group entry is walked as well, matching the
                            // parent step done for the user.
                            if (checkGroupMemberShip(connection, entry.getName().parent().toString(), groupDn, memberOfAttribute, groupObjectClass, visited)) {
                                return true;
                            }
                        } else {
                            // Got a reference.
                            SearchResultReference ref = reader.readReference();
                            logger.info(baseGroupDn + " : reference - " + ref.getUris());
                        }
                    }
                    // The loop repeats only while the server returns a non-empty cookie.
                    cookie = reader.readResult().getControl(SimplePagedResultsControl.DECODER, new DecodeOptions()).getCookie();
                }
            } while (cookie.length() != 0);

            return false;
        }
        return false;
    }
}
