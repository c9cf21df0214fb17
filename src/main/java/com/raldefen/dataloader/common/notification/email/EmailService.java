/*
 * Posts an email request to the send-email endpoint. When the request names a template, the body
 * is first rendered from a classpath Handlebars template. The environment name given at
 * construction picks the endpoint through Urls. The client is built once from the supplied network
 * options and reused for every send.
 */
package com.raldefen.dataloader.common.notification.email;

import com.raldefen.common.core.network.Environment;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.notification.email.model.SendEmailRequest;
import com.raldefen.renrotix.internal.restclient.RestClient;
import com.raldefen.dataloader.common.restclient.RestClientOptions;

public class EmailService {
    private TemplateServiceImpl templateService = new TemplateServiceImpl();
    private RestClient restClient;
    private String env;

    public EmailService(String env, RestClientOptions networkOptions) {
        this.env = env;
        this.restClient = new RestClient(networkOptions);
    }

    public void sendEmail(SendEmailRequest req) {
        // With a template set, any body already on the request is overwritten by the rendered
        // output, and templateParams is the template's data.
        if (req.getTemplate() != null) {
            req.setBody(templateService.renderResource("email-templates/" + req.getTemplate(), req.getTemplateParams()));
        }

        // A blank or null env maps to null, which Urls turns into prd. A non-blank name must match
        // an Environment constant exactly, or valueOf throws IllegalArgumentException.
        String sendEmailUrl = new Urls(Dtils.isBlank(env) ? null : Environment.valueOf(env)).getSendEmailsUrl();

        restClient.encryptedHttpPost(sendEmailUrl, req, String.class);
    }

    /**
     * Sends a sample templated message with only the subject and recipient set, leaving
     * templateParams null.
     */
    public static void main(String[] args) {
        new EmailService(null, null).sendEmail(new SendEmailRequest()
                .setTemplate("dataload-notification.html")
                .setSubject("test")
                .setTo("user@mail.example")
        );
    }
}
