/*
 * Creates profiles for the local client: it wraps the credentials' user profile, stamps this
 * client's name as issuer and maps the external roles to permissions.
 */
package eu.caldator.de.dariahsp.profiles;

import eu.caldator.de.dariahsp.model.ExtendedUserProfile;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Optional;

import org.pac4j.core.context.WebContext;
import org.pac4j.core.context.session.SessionStore;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.core.profile.UserProfile;
import org.pac4j.core.profile.creator.ProfileCreator;

@ToString @EqualsAndHashCode
public class LocalProfileCreator extends BaseProfileCreator implements ProfileCreator {
	
	public LocalProfileCreator(String clientName) {
		super(clientName);
	}

	@Override
	public Optional<UserProfile> create(Credentials credentials, WebContext context, SessionStore sessionStore) {
		// Credentials without a user profile yield no profile at all.
		if(credentials.getUserProfile() == null) return Optional.empty();
		
		ExtendedUserProfile profile = new ExtendedUserProfile(credentials.getUserProfile());
		profile.setIssuerId(this.getClientName());
		
		// Mapping is skipped when the profile has no external roles or no definitions are
		// configured.
		this.mapAndAssignRoles(profile);
		
		return Optional.ofNullable(profile);
	}

}
