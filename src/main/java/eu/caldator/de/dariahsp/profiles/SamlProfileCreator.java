/*
 * Builds profiles from SAML credentials in four steps. It copies the externalRoles attribute into
 * the profile's external roles, decides the id and whether it is transient, takes the issuer from
 * an authentication attribute, and finally maps external roles to permissions. Role mapping must
 * run last because it reads the external roles gathered in the first step. Each earlier step logs
 * and swallows its own failures, so a partial profile is still returned.
 */
package eu.caldator.de.dariahsp.profiles;

import eu.caldator.de.dariahsp.config.BaseSecurityConfig;
import eu.caldator.de.dariahsp.model.ExtendedUserProfile;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import org.pac4j.core.context.WebContext;
import org.pac4j.core.context.session.SessionStore;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.core.profile.UserProfile;
import org.pac4j.core.profile.creator.ProfileCreator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ToString @EqualsAndHashCode
public class SamlProfileCreator extends BaseProfileCreator implements ProfileCreator {
	private static final Logger log = LoggerFactory.getLogger(SamlProfileCreator.class);
	
	public static final String EXTERNAL_ROLES_MAPPED_NAME = "externalRoles";
	public static final String ID_MAPPED_NAME = "id";
	public static final String ISSUER_ID_NAME = "issuerId";
	
	@Getter
	private final BaseSecurityConfig securityConfig;
	
	public SamlProfileCreator(BaseSecurityConfig securityConfig, String clientName) {
		super(clientName);
		this.securityConfig = securityConfig;
	}

	@Override
	public Optional<UserProfile> create(Credentials credentials, WebContext context, SessionStore sessionStore) {
		if(credentials.getUserProfile() == null) return Optional.empty();
		
		ExtendedUserProfile profile = new ExtendedUserProfile(credentials.getUserProfile());
		
		this.assignExternalRoles(profile);
		this.setIdPersistenceInfo(profile);
		this.setIssuerId(profile);
		this.mapAndAssignRoles(profile);
		
		return Optional.ofNullable(profile);
	}
	
	@SuppressWarnings("unchecked")
	private void setIdPersistenceInfo(ExtendedUserProfile profile) {
		// Ids count as transient unless shown otherwise: a non-transient nameId format or a mapped
		// id attribute clears the flag, while a missing format attribute leaves it set.
		boolean transientId = true;
		try {
			if(profile.containsAuthenicationAttribute("samlNameIdFormat")) {
				transientId = profile.getAuthenticationAttribute("samlNameIdFormat", String.class).equals("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");
			}
		} catch (Exception e) {
			// On failure the flag stays true unless a mapped id follows.
			log.error("Failed to detect and process nameId format", e);
		}
		
		// A mapped id attribute makes the id persistent regardless of the nameId format
		if(profile.containsAttribute(ID_MAPPED_NAME)) {
			List<String> id = profile.getAttribute(ID_MAPPED_NAME, List.class);
			if(!id.isEmpty()) {
				// Only the first value of the id attribute becomes the profile id.
				profile.setId(id.get(0).toString());
				transientId = false;
			}
		}
		
		profile.setTransientId(transientId);
	}
	
	private void setIssuerId(ExtendedUserProfile profile) {
		try {
			Object issuerId = profile.getAuthenticationAttribute(ISSUER_ID_NAME);
			// Without that attribute the issuer id is left unchanged.
			if(issuerId != null) profile.setIssuerId(issuerId.toString());
		} catch(Exception e) { 
			log.warn("Unable to issuerId of the profile", e);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void assignExternalRoles(ExtendedUserProfile profile) {
		try {
			List<String> memberOfs = (List<String>) profile.getAttribute(EXTERNAL_ROLES_MAPPED_NAME);
			if(memberOfs == null || memberOfs.isEmpty()) return;
			
			// Roles already present are kept and new ones are appended once each, so existing {a}
			// plus attribute [a, b] gives {a, b}.
			if(profile.getExternalRoles() != null) {
				for(String memberOf : memberOfs) {
					if(!profile.getExternalRoles().contains(memberOf)) profile.getExternalRoles().add(memberOf);
				}
			} else profile.setExternalRoles(new LinkedHashSet<String>(memberOfs));
			
		} catch(Exception e) { 
			log.warn("Unable to map memberOf attribute to external roles of the profile", e);
		}
	}
}
