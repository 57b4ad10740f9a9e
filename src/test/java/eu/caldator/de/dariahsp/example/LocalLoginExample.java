/*
 * Runs a local login the way a pac4j client would after authentication: the first argument becomes
 * the user id and any further arguments become its roles. It puts these on a CommonProfile,
 * attaches that profile to username/password credentials, and passes them to a LocalProfileCreator
 * that has two permission definitions. It then prints the id, issuer, roles and level of the
 * profile that comes back. At least one argument is required.
 */
package eu.caldator.de.dariahsp.example;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.pac4j.core.credentials.UsernamePasswordCredentials;
import org.pac4j.core.profile.CommonProfile;

import eu.caldator.de.dariahsp.config.PermissionDefinition;
import eu.caldator.de.dariahsp.model.ExtendedUserProfile;
import eu.caldator.de.dariahsp.profiles.LocalProfileCreator;

/**
 * Runs a local login as a pac4j client would: arguments are a user id and that user's roles.
 */
public class LocalLoginExample {
	public static void main(String[] args) {
		// What a pac4j authenticator leaves on the credentials
		CommonProfile authenticated = new CommonProfile();
		authenticated.setId(args[0]);
		// With only an id, the role list is empty. With "alice user admin", the roles are user and
		// admin.
		authenticated.addRoles(Arrays.asList(args).subList(1, args.length));
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(args[0], "");
		credentials.setUserProfile(authenticated);
		
		LocalProfileCreator creator = new LocalProfileCreator("local");
		// Both mappings are keyed by "local", the same name the creator is built with.
		creator.setPermissionDefinitions(List.of(definition("contributor", 10, "user"), definition("admin", 50, "admin")));
		
		// Context and session store are null. orElseThrow throws NoSuchElementException if the
		// creator yields no profile.
		ExtendedUserProfile profile = (ExtendedUserProfile) creator.create(credentials, null, null).orElseThrow();
		System.out.println("id: " + profile.getId());
		System.out.println("issuer: " + profile.getIssuerId());
		System.out.println("roles: " + profile.getRoles());
		System.out.println("level: " + profile.getLevel());
	}
	
	private static PermissionDefinition definition(String permissionSet, int level, String role) {
		PermissionDefinition definition = new PermissionDefinition();
		definition.setPermissionSet(permissionSet);
		definition.setLevel(level);
		definition.setRoleMappings(Map.of("local", List.of(role)));
		return definition;
	}
}
