/*
 * Tests the local, SAML and system profile creators. Each one gets a CommonProfile set on
 * UsernamePasswordCredentials, and the tests check the ExtendedUserProfile it returns. Matched
 * definitions replace the roles with upper-cased permission sets, and the level is the highest
 * matched level. SAML logins also take the id, the transient flag, the issuer and the external
 * roles from the profile's attributes. The static helpers build definitions, authenticated
 * profiles and SAML creators, so each test only states its inputs and expectations.
 */
package eu.caldator.de.dariahsp.profiles;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.pac4j.core.credentials.UsernamePasswordCredentials;
import org.pac4j.core.profile.CommonProfile;
import org.pac4j.core.profile.creator.ProfileCreator;

import eu.caldator.de.dariahsp.config.BaseSecurityConfig;
import eu.caldator.de.dariahsp.config.PermissionDefinition;
import eu.caldator.de.dariahsp.model.ExtendedUserProfile;

class ProfileCreatorsTest {
	/**
	 * SAML 2.0 transient NameID format URI, compared against the samlNameIdFormat authentication
	 * attribute.
	 */
	private static final String TRANSIENT = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";
	
	/**
	 * Each definition maps its roles under a single client name only.
	 */
	private static PermissionDefinition definition(String permissionSet, int level, String client, String... roles) {
		PermissionDefinition definition = new PermissionDefinition();
		definition.setPermissionSet(permissionSet);
		definition.setLevel(level);
		definition.setRoleMappings(Map.of(client, List.of(roles)));
		return definition;
	}
	
	private static CommonProfile authenticated(String id, String... roles) {
		CommonProfile profile = new CommonProfile();
		profile.setId(id);
		profile.addRoles(List.of(roles));
		return profile;
	}
	
	/**
	 * Calls through the ProfileCreator interface with null context and session store. orElseThrow
	 * fails the test when no profile is produced.
	 */
	private static ExtendedUserProfile create(BaseProfileCreator creator, CommonProfile authenticated) {
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials("user", "secret");
		credentials.setUserProfile(authenticated);
		return (ExtendedUserProfile) ((ProfileCreator) creator).create(credentials, null, null).orElseThrow();
	}
	
	private static SamlProfileCreator saml(PermissionDefinition... definitions) {
		SamlProfileCreator creator = new SamlProfileCreator(new BaseSecurityConfig(), "saml");
		creator.setPermissionDefinitions(List.of(definitions));
		return creator;
	}
	
	/**
	 * Both roles match, so the result holds both permission sets and the higher level, 50 rather
	 * than 10.
	 */
	@Test
	void localLoginMapsRolesUnderTheClientName() {
		LocalProfileCreator creator = new LocalProfileCreator("local");
		creator.setPermissionDefinitions(List.of(definition("contributor", 10, "local", "user"), definition("admin", 50, "local", "admin")));
		ExtendedUserProfile profile = create(creator, authenticated("alice", "user", "admin"));
		assertEquals("alice", profile.getId());
		assertEquals("local", profile.getIssuerId());
		assertEquals(Set.of("CONTRIBUTOR", "ADMIN"), profile.getRoles());
		assertEquals(50, profile.getLevel());
	}
	
	/**
	 * The first "id" value, "alice", replaces the transient name id, so the profile is not marked
	 * transient. The issuer comes from the authentication attribute.
	 */
	@Test
	void samlLoginTakesRolesIdAndIssuerFromAttributes() {
		CommonProfile authenticated = authenticated("transient-1");
		authenticated.addAttribute("externalRoles", List.of("staff"));
		authenticated.addAttribute("id", List.of("alice", "other"));
		authenticated.addAuthenticationAttribute("samlNameIdFormat", TRANSIENT);
		authenticated.addAuthenticationAttribute("issuerId", "https://idp.example.org");
		ExtendedUserProfile profile = create(saml(definition("contributor", 10, "saml", "staff")), authenticated);
		assertEquals(Set.of("CONTRIBUTOR"), profile.getRoles());
		assertEquals(10, profile.getLevel());
		assertEquals("alice", profile.getId());
		assertFalse(profile.isTransientId());
		assertEquals("https://idp.example.org", profile.getIssuerId());
	}
	
	/**
	 * The issuer is "local", but the definition keyed by "local" is ignored because mapping uses
	 * the client name "system". That gives level 100 without ADMIN.
	 */
	@Test
	void systemAccountIsIssuedLocallyButMappedByItsClientName() {
		SystemProfileCreator creator = new SystemProfileCreator("system");
		creator.setPermissionDefinitions(List.of(definition("system", 100, "system", "system"), definition("admin", 50, "local", "system")));
		ExtendedUserProfile profile = create(creator, authenticated("sys", "system"));
		assertEquals("local", profile.getIssuerId());
		assertEquals(Set.of("SYSTEM"), profile.getRoles());
		assertEquals(100, profile.getLevel());
	}
	
	/**
	 * " reviewer " matches after trimming, and "admin" is ignored because it is mapped under
	 * "saml". Contributor matches through both user and editor but counts once, so there are 2
	 * mapped roles and the level is max(10, 20) = 20.
	 */
	@Test
	void roleMappingMatchesTrimmedRolesOfThisClientOnce() {
		LocalProfileCreator creator = new LocalProfileCreator("local");
		creator.setPermissionDefinitions(List.of(definition("contributor", 10, "local", "user", "editor"), definition("reviewer", 20, "local", "reviewer"), definition("admin", 50, "saml", "admin")));
		ExtendedUserProfile profile = create(creator, authenticated("alice", "user", "editor", " reviewer ", "admin"));
		assertEquals(2, creator.getMappedRoles(profile).size());
		assertEquals(Set.of("CONTRIBUTOR", "REVIEWER"), profile.getRoles());
		assertEquals(20, profile.getLevel());
		
		// "guest" matches nothing, leaving no roles and level 0.
		profile = create(creator, authenticated("bob", "guest"));
		assertEquals(Set.of(), profile.getRoles());
		assertEquals(0, profile.getLevel());
	}
	
	/**
	 * With no definitions, the original lower-case roles are kept.
	 */
	@Test
	void rolesStayUnchangedWithoutPermissionDefinitions() {
		LocalProfileCreator creator = new LocalProfileCreator("local");
		creator.setPermissionDefinitions(List.of());
		assertEquals(Set.of("user"), create(creator, authenticated("alice", "user")).getRoles());
	}
	
	/**
	 * The same profile is reused and changed step by step. First there is no format and no id
	 * attribute, which gives a transient id.
	 */
	@Test
	void samlIdIsTransientOnlyForTheTransientOrNoFormatWithoutAnIdValue() {
		CommonProfile authenticated = authenticated("name-id");
		assertTrue(create(saml(), authenticated).isTransientId());
		
		// An empty id list keeps the name id. Without an issuerId attribute, the issuer stays
		// null.
		authenticated.addAuthenticationAttribute("samlNameIdFormat", TRANSIENT);
		authenticated.addAttribute("id", List.of());
		ExtendedUserProfile profile = create(saml(), authenticated);
		assertEquals("name-id", profile.getId());
		assertTrue(profile.isTransientId());
		assertNull(profile.getIssuerId());
		
		// This replaces the format. Persistent is not transient.
		authenticated.addAuthenticationAttribute("samlNameIdFormat", "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
		assertFalse(create(saml(), authenticated).isTransientId());
	}
	
	@Test
	void samlExternalRolesAreAppendedWithoutDuplicatesAndBadValuesAreSkipped() {
		// Attribute roles are appended after the profile's role "a" in order, and the repeated "a"
		// is dropped, giving a, c, b.
		CommonProfile authenticated = authenticated("alice", "a");
		authenticated.addAttribute("externalRoles", List.of("c", "a", "b"));
		assertEquals(List.of("a", "c", "b"), List.copyOf(create(saml(), authenticated).getExternalRoles()));
		
		// This replaces the list with a single string. That value is skipped, leaving only "a"
		// from the profile roles.
		authenticated.addAttribute("externalRoles", "c");
		assertEquals(Set.of("a"), create(saml(), authenticated).getExternalRoles());
	}
	
	@Test
	void eachCreatorReturnsEmptyWithoutAProfile() {
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials("user", "secret");
		// None of these credentials carry a user profile, so each creator must return an empty
		// Optional.
		for(ProfileCreator creator : List.of(new LocalProfileCreator("local"), saml(), new SystemProfileCreator("system"))) {
			assertTrue(creator.create(credentials, null, null).isEmpty());
		}
	}
}
