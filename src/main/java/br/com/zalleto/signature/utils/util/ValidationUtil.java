/*
 * Checks parts of a Request before processing, throwing an Exception with a message when a
 * required field is missing or two mutually exclusive fields are both set. Each method checks one
 * part and returns normally when that part is valid.
 */
package br.com.zalleto.signature.utils.util;

import br.com.zalleto.signature.utils.model.Request;

public final class ValidationUtil {

	public static void assertContent(Request request) throws Exception {
		// Exactly one of content and contentPath must be set; having neither or both throws.
		if (request.getContent() == null && request.getContentPath() == null) {
			throw new Exception("Parameter content or contentPath cannot be null");
		} else if ((request.getContent() != null && request.getContentPath() != null)) {
			throw new Exception("Parameter content or contentPath can be passed simultaneous");
		}
	}

	public static void assertCertificate(Request request) throws Exception {
		// The certificate is optional, but when present it must carry exactly one of content and
		// path.
		if (request.getCertificate() != null && (request.getCertificate().getContent() == null && request.getCertificate().getPath() == null)) {
			throw new Exception("Parameter content or contentPath in certificate attribute cannot be null");
		} else if (request.getCertificate() != null && (request.getCertificate().getContent() != null && request.getCertificate().getPath() != null)) {
			throw new Exception("Parameter content or contentPath in certificate attribute cannot be passed");
		}
	}

	public static void assertXML(Request request) throws Exception {
            // getXml() must be non-null here; an empty element list is rejected the same way as a
            // null one.
            if (request.getXml().getElements() == null || request.getXml().getElements().isEmpty()) {
                throw new Exception("Parameter elements cannot be null");
            }
	}

	public static void assertThumbprint(Request request) throws Exception {
            if (request.getThumbprint() == null) {
                throw new Exception("Parameter thumbprint cannot be null");
            }
	}

	public static void assertSignature(Request request) throws Exception {
            if (request.getSignature() == null) {
                throw new Exception("Parameter signature cannot be null");
            }
	}
}
