/*
 * Shows a read-only summary of the current license as rows of captions and values in a two-column
 * grid. The constructor builds every row in one pass, and the private helpers turn the license
 * into display strings. Some rows appear only for certain license states: activation for non-trial
 * licenses, the key for subscription or demo licenses, the expiry or renewal date for licenses
 * that are not expired, and the message when the caller asks for it and one exists. Nothing is
 * refreshed after construction, so a license change needs a new widget.
 */
package com.raldefen.renrotix.internal.license;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.UserLicense;
import com.raldefen.license.common.license.UserLicenseContact;
import com.raldefen.renrotix.internal.utils.Utils;
import com.raldefen.renrotix.ui.UIResources;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class CurrentLicenseViewerWidget extends Composite {
	private Text txtProducts;

	public CurrentLicenseViewerWidget(Composite parent, boolean showMessage) {
        super(parent, SWT.NONE);

        // Two columns: each row adds a right-aligned caption followed by a value field that grows
        // horizontally.
        setLayout(new GridLayout(2, false));
        Composite composite = this;

        // With no license from the service, a wrapper around an empty UserLicense is used so the
        // rows below still render. Their values then come from the helpers' null branches.
        RenrotixLicense userLicense = Dtils.firstNotNull(LicenseService.INSTANCE.getLicense(), new RenrotixLicense(new UserLicense()));

        Label lblLicensedTo = new Label(composite, SWT.NONE);
        lblLicensedTo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblLicensedTo.setText("Licensed To");

        Text txtLicensedTo = new Text(composite, SWT.READ_ONLY);
        txtLicensedTo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        txtLicensedTo.setBackground(UIResources.getColorWidgetBg());
        txtLicensedTo.setEditable(false);
		Utils.setText(txtLicensedTo, getLicensedTo(userLicense));
		
        // Trial licenses get no "Activated To" row.
        if(!userLicense.isTrial()) {
	        Label lblActivatedTo = new Label(composite, SWT.NONE);
	        lblActivatedTo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	        lblActivatedTo.setText("Activated To");
	
	        Text txtActivatedTo = new Text(composite, SWT.READ_ONLY);
	        txtActivatedTo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	        txtActivatedTo.setBackground(UIResources.getColorWidgetBg());
	        txtActivatedTo.setEditable(false);
			Utils.setText(txtActivatedTo, getActivatedTo(userLicense));
        }
        
        Label lblLicenseType = new Label(composite, SWT.NONE);
        lblLicenseType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblLicenseType.setText("License Type");

        Text txtLicenseType = new Text(composite, SWT.READ_ONLY);
        txtLicenseType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        txtLicenseType.setEditable(false);
        txtLicenseType.setBackground(UIResources.getColorWidgetBg());
		Utils.setText(txtLicenseType, getLicenseType(userLicense));
		
		// The key row appears only for subscription or demo licenses.
		if(userLicense.isSubscription() || userLicense.isDemo()) {
	        Label lblLicenseKey = new Label(composite, SWT.NONE);
	        lblLicenseKey.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	        lblLicenseKey.setText("License Key");
	
	        Text txtLicenseKey = new Text(composite, SWT.READ_ONLY);
	        txtLicenseKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	        txtLicenseKey.setEditable(false);
	        txtLicenseKey.setBackground(UIResources.getColorWidgetBg());
	        Utils.setText(txtLicenseKey, getLicenseKey(userLicense));
		}
        Label lblProducts = new Label(this, SWT.NONE);
        lblProducts.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblProducts.setText("Products");

        txtProducts = new Text(this, SWT.READ_ONLY);
        txtProducts.setEditable(false);
        txtProducts.setBackground(UIResources.getColorWidgetBg());
        txtProducts.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // The products helper does not null-check its argument, but the fallback above means it
        // always receives a license object.
        txtProducts.setText(getProducts(userLicense));

        // Only licenses that are not expired get a date row, so in this constructor its caption is
        // either "Renews on" or "Expires on".
        if(!userLicense.isExpired()) {
	        Label lblExpiredOn = new Label(composite, SWT.NONE);
	        lblExpiredOn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
	        lblExpiredOn.setText(getExpiresOrRenewsLabel(userLicense));
	
	        Text inputExpiresOn = new Text(composite, SWT.READ_ONLY);
	        inputExpiresOn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
	        inputExpiresOn.setBackground(UIResources.getColorWidgetBg());
	        inputExpiresOn.setText(getExpiresOrRenews(userLicense));
        }
        String message = getLicenseMessage(userLicense);
		// The message row needs both the caller's flag and a non-blank message.
		if(showMessage && StringUtils.isNotBlank(message)) {
			Label lblMessage = new Label(composite, SWT.NONE);
			lblMessage.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblMessage.setText("Message");

			Text txtMessage = new Text(composite, SWT.READ_ONLY);
			txtMessage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			txtMessage.setBackground(UIResources.getColorWidgetBg());
			txtMessage.setEditable(false);
			txtMessage.setText(message);
		}
        
    }

	/**
	 * A renewal date takes precedence over the end date, matching getExpiresOrRenews.
	 */
	private String getExpiresOrRenewsLabel(RenrotixLicense userLicense) {
		if(userLicense.isExpired())
			return "Expired on";
		else if(userLicense.getRenewsAt() != null)
			return "Renews on";
		else
			return "Expires on";
	}

	private String getLicenseMessage(RenrotixLicense userLicense) {
		return userLicense != null ? userLicense.getMessage() : null;
	}

	private String getLicenseKey(RenrotixLicense userLicense) {
		if(userLicense == null)
			return null;
		
		return userLicense.getLicenseKey();
	}

	private String getLicenseType(RenrotixLicense userLicense) {
		return (userLicense != null && userLicense.getLicenseType() != null) ? userLicense.getLicenseType().getName() : null;
	}

	/**
	 * Each entry becomes "product edition", and entries are joined by a comma with no space. An
	 * empty product list yields an empty string.
	 */
	private String getProducts(RenrotixLicense userLicense) {
		return userLicense.getProducts().stream().map(prod -> prod.product.getName() + " " + prod.edition.getName())
				.collect(Collectors.joining(","));
	}

	private String getLicensedTo(RenrotixLicense userLicense) {
        return (userLicense != null && userLicense.getLicensedTo() != null) ? getContactDisplayName(userLicense.getLicensedTo()) : null;
	}

	private String getActivatedTo(RenrotixLicense userLicense) {
		return  (userLicense != null && userLicense.getActivatedTo() != null) ? getContactDisplayName(userLicense.getActivatedTo()) : null;
	}

	/**
	 * When first and last names match ignoring case, only the first name is shown, so "Ann"/"ann"
	 * gives "Ann". Otherwise it is "Ann Lee". A non-blank company is appended in parentheses, as
	 * in "Ann Lee (Sales)".
	 */
	private String getContactDisplayName(UserLicenseContact contact) {
		String name = null;

		if(contact.firstName.equalsIgnoreCase(contact.lastName))
			name = contact.firstName;
		else
			name = contact.firstName + " " + contact.lastName;
		
		if(StringUtils.isNotBlank(contact.company))
			name = name + " (" + contact.company + ")";
		
		return name;
	}

    /**
     * Picks the renewal date first, then the end date, and falls back to a placeholder when
     * neither is set.
     */
    private String getExpiresOrRenews(RenrotixLicense userLicense) {
    	if(userLicense.getRenewsAt() != null)
    		return formatDate(userLicense.getRenewsAt());
    	else if(userLicense.getEndAt() == null)
    		return "<no expiry date>";
    	
    	return formatDate(userLicense.getEndAt());
	}

	private String formatDate(ZonedDateTime dt) {
		// Counts whole calendar days from today to the date's local date. A date 3 days past gives
		// -3, shown as "3 days ago". Today gives 0, shown as "0 days from now".
		long days = ChronoUnit.DAYS.between(LocalDate.now(), dt);
		return Utils.formatDateForDisplay(dt) + " ("+ (days<0 ? (Math.abs(days) + " days ago") : (days + " days from now")) + ")";
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

}
