/*
 * Checks GroupLookupUtils.checkUserMemberShip and isGroup against an UnboundID in-memory
 * directory. The directory starts once for the class on a loopback port, is loaded from
 * directory.ldif plus a generated tree of groups, and is reached through one shared Connection.
 * Membership is tested two ways: from the user's memberOf values and from the groups' member
 * values. The expected answers depend on the entries in directory.ldif.
 */
package com.renvozo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;

import org.braledex.opendj.ldap.Connection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** GroupLookupUtils against an LDAP directory on loopback, loaded from directory.ldif. */
public class GroupLookupUtilsTest {

    /**
     * The value begins with a comma so that it can follow a uid RDN: "uid=direct" + PEOPLE gives
     * uid=direct,ou=people,dc=example,dc=com.
     */
    private static final String PEOPLE = ",ou=people,dc=example,dc=com";

    private static final String ADMINS = "cn=admins,ou=groups,dc=example,dc=com";

    private static final String LOOP = "cn=loop1,ou=groups,dc=example,dc=com";

    /** A group with 55 groups below it, more than a page of 50; only the last lists uid=paged. */
    private static final String BIG = "cn=big,ou=groups,dc=example,dc=com";

    private static InMemoryDirectoryServer directory;

    private static Connection connection;

    @BeforeClass
    public static void startDirectory() throws Exception {
        final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // A null schema turns off schema checking, so the entries added below are accepted without
        // validating their object classes or attributes.
        config.setSchema(null);
        directory = new InMemoryDirectoryServer(config);
        // Passing true clears the directory before the import, so the adds that follow must come
        // after this line.
        directory.importFromLDIF(true, new LDIFReader(GroupLookupUtilsTest.class.getResourceAsStream("/directory.ldif")));
        directory.add("dn: " + BIG, "objectClass: groupOfNames", "cn: big", "member: uid=outsider" + PEOPLE);
        // i from 10 to 64 gives 55 child groups, g10 to g64. Only g64 names uid=paged, so that
        // member can only be found by reading past the first page.
        for (int i = 10; i < 65; i++) {
            directory.add("dn: cn=g" + i + "," + BIG, "objectClass: groupOfNames", "cn: g" + i,
                    "member: uid=" + (i == 64 ? "paged" : "outsider") + PEOPLE);
        }
        // The listener must be running before the Connection on the next line connects to its
        // port.
        directory.startListening();
        connection = new Connection("localhost", directory.getListenPort());
    }

    @AfterClass
    public static void stopDirectory() {
        // true also closes the connection that is still open.
        directory.shutDown(true);
    }

    /**
     * Reads membership from the user side (memberOf) with no group attribute. byMember below does
     * the reverse. Both pass inetOrgPerson as the user class and groupOfNames as the group class.
     */
    private static boolean byMemberOf(final String userDn, final String groupDn) throws Exception {
        return GroupLookupUtils.checkUserMemberShip(connection, userDn, groupDn, "memberOf", null, "inetOrgPerson", "groupOfNames");
    }

    private static boolean byMember(final String userDn, final String groupDn) throws Exception {
        return GroupLookupUtils.checkUserMemberShip(connection, userDn, groupDn, null, "member", "inetOrgPerson", "groupOfNames");
    }

    @Test
    public void membershipThroughMemberOf() throws Exception {
        assertTrue(byMemberOf("uid=direct" + PEOPLE, ADMINS));
        // DNs compare as the directory compares them: case and spacing aside.
        assertTrue(byMemberOf("uid=nested" + PEOPLE, "CN=Admins, OU=Groups,dc=example,dc=com"));
        // The user entry sits directly below the group entry itself, not under ou=people.
        assertTrue(byMemberOf("uid=placed," + ADMINS, ADMINS));
        // The user sits under the container cn=crew rather than directly under ou=people.
        assertTrue(byMemberOf("uid=hand,cn=crew" + PEOPLE, ADMINS));
        assertFalse(byMemberOf("uid=outsider" + PEOPLE, ADMINS));
        // A memberOf cycle ends; a group DN with a comma and parentheses is matched as a value.
        assertFalse(byMemberOf("uid=odd" + PEOPLE, ADMINS));
        assertTrue(byMemberOf("uid=odd" + PEOPLE, "cn=R\\, D (x),ou=groups,dc=example,dc=com"));
    }

    @Test
    public void membershipThroughMember() throws Exception {
        // The user DN is written in upper case and with a space, yet it must still match the
        // member values.
        assertTrue(byMember("UID=Direct, ou=People,dc=example,dc=com", ADMINS));
        assertTrue(byMember("uid=nested" + PEOPLE, ADMINS));
        assertTrue(byMember("uid=placed," + ADMINS, ADMINS));
        // This membership can only be found once the lookup goes past the first 50 child groups of
        // BIG.
        assertTrue(byMember("uid=paged" + PEOPLE, BIG));
        assertFalse(byMember("uid=outsider" + PEOPLE, ADMINS));
        // This user is a member of ADMINS through memberOf, but not of BIG through member.
        assertFalse(byMember("uid=hand,cn=crew" + PEOPLE, BIG));
        // The groups under LOOP refer back to one another, so the call has to return false rather
        // than never ending.
        assertFalse(byMember("uid=outsider" + PEOPLE, LOOP));
        // The message is checked word for word, so changing it in GroupLookupUtils breaks this
        // test.
        assertEquals("memberOfAttribute or memberAttribute must be specified",
                assertThrows(Exception.class, () -> GroupLookupUtils.checkUserMemberShip(connection, "uid=direct" + PEOPLE,
                        ADMINS, null, null, "inetOrgPerson", "groupOfNames")).getMessage());
    }

    @Test
    public void isGroup() throws Exception {
        assertTrue(GroupLookupUtils.isGroup(connection, ADMINS, "groupOfNames"));
        // A uid= DN is a user without a search: no connection is needed.
        assertFalse(GroupLookupUtils.isGroup(null, "uid=direct" + PEOPLE, "groupOfNames"));
        // The entry exists but is not a groupOfNames, so it is not a group.
        assertFalse(GroupLookupUtils.isGroup(connection, "ou=people,dc=example,dc=com", "groupOfNames"));
        // A DN with no entry gives false instead of an exception.
        assertFalse(GroupLookupUtils.isGroup(connection, "cn=missing,ou=groups,dc=example,dc=com", "groupOfNames"));
    }
}
