/*
 * Shared base for the profile creators. It turns a profile's external role names into the
 * permission definitions configured for one client name. It then writes their uppercased
 * permission sets as roles and the highest level onto the profile. Subclasses call
 * mapAndAssignRoles after the external roles are filled.
 */
package eu.caldator.de.dariahsp.profiles;

import eu.caldator.de.dariahsp.config.PermissionDefinition;
import eu.caldator.de.dariahsp.model.ExtendedUserProfile;
import lombok.Data;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@Data
public abstract class BaseProfileCreator {
	public static final String ROLE_PREFIX = "ROLE_";
	
	protected final String clientName;
	
	protected List<PermissionDefinition> permissionDefinitions;
	
	/**
	 * A definition is kept when its role mapping for this client name lists any trimmed, non-blank
	 * external role. The linked set keeps definitions in configured order and holds each one once.
	 */
	protected Set<PermissionDefinition> getMappedRoles(ExtendedUserProfile profile) {
		Set<PermissionDefinition> roles = new LinkedHashSet<PermissionDefinition>();
		for(PermissionDefinition rm : permissionDefinitions) {
			for(String client : rm.getRoleMappings().keySet()) {
				if(!client.equals(this.clientName)) continue;
				for(String extRole : profile.getExternalRoles()) {
					if(!extRole.trim().isEmpty() && rm.getRoleMappings().get(client).contains(extRole.trim()) && !roles.contains(rm)) roles.add(rm);
				}
			}
		}
		return roles;
	}
	
	protected void mapAndAssignRoles(ExtendedUserProfile profile) {
		// When the client name, external roles or definitions are missing or empty, roles and
		// level are left untouched.
		if(canMapRoles(profile)) {
			Set<PermissionDefinition> mappedDefinitions = this.getMappedRoles(profile);
			profile.setRoles(mappedDefinitions.stream().map(pd -> { return pd.getPermissionSet().toUpperCase(); }).collect(Collectors.toSet()));
			// The level is the maximum over the matched definitions, so levels 10 and 50 give 50,
			// and no match gives 0.
			profile.setLevel(mappedDefinitions.stream().mapToInt(PermissionDefinition::getLevel).max().orElse(0));
		}
	}
	
	private boolean canMapRoles(ExtendedUserProfile profile) {
		return this.clientName != null 
				&& profile.getExternalRoles() != null 
				&& !profile.getExternalRoles().isEmpty()
				&& this.permissionDefinitions != null
				&& !this.permissionDefinitions.isEmpty();
	}

	public BaseProfileCreator(String clientName) {
		super();
		this.clientName = clientName;
	}
}
