/*
 * Holds a full OpenVPN client profile as one constant string: connection directives followed by an
 * inline CA certificate block and a tls-auth static key block.
 */
package com.yy.pm.utils;

public class OpenVPNConfig {

	/**
	 * Each directive ends in a newline except the closing tls-auth tag. key-direction 1 pairs with
	 * the inline tls-auth key. ping 10 with ping-restart 120 keeps the tunnel alive, and reneg-sec
	 * 21600 renegotiates every six hours. auth-user-pass makes the client ask for credentials at
	 * connect time.
	 */
	public static final String CONFIG_STRING = "client\n" + "dev tun\n"
			+ "proto udp\n" + "sndbuf 0\n" + "rcvbuf 0\n"
			+ "remote vpn-gateway.example 1194\n" + "auth-user-pass\n"
			+ "resolv-retry infinite\n" + "nobind\n" + "persist-key\n"
			+ "persist-tun\n" + "remote-cert-tls server\n"
			+ "auth SHA512\n" + "cipher AES-256-CBC\n"
			+ "setenv opt block-outside-dns\n" + "key-direction 1\n"
			+ "ping 10\n" + "ping-restart 120\n" + "reneg-sec 21600\n"
			+ "verb 3\n"

			+ "<ca>\n" + "-----BEGIN CERTIFICATE-----\n"
			+ "MIIDKzCCAhOgAwIBAgIJAM02RZSChCVKMA0GCSqGSIb3DQEBCwUAMBMxETAPBgNV\n"
			+ "BAMMCENoYW5nZU1lMB4XDTE5MDExMTA3NTYxM1oXDTI5MDEwODA3NTYxM1owEzER\n"
			+ "MA8GA1UEAwwIQ2hhbmdlTWUwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIB\n"
			+ "AQDxA16oODwnkej+CZgV6WZ286iOw2rgpRXmleRNUYEdETJf+vPqct7ZX1MCDSXu\n"
			+ "rKHNx7m0IoZCQm2cK8mSPmReN/Ubiyt4lFzGFHa+ySPuykOuaZfj2lYCkMAoy+/F\n"
			+ "j0SIQpTAFuHHpbZ9/RaUMmGDIxQIBYkWy9xaTX8WJggxTq3f4DYLgGSB+TRa0fCA\n"
			+ "sL49tuWRWRBD5K/a+Xsc42XG3RgVeUCtKf4Lx8lhbPKvXB4Xw8EhGAl0pRuLfiPF\n"
			+ "qQCwH59doTY8LlFnFCnzkpaudSZa8dI3Jn+Dyq7tXAO5gEHRHJRh+OaL+HM5mlww\n"
			+ "6rZLPTEiin8cfeLCgjZjASiVAgMBAAGjgYEwfzAdBgNVHQ4EFgQUrl2bL4AfZ0QJ\n"
			+ "k5/BABLZVtfC0t8wQwYDVR0jBDwwOoAUrl2bL4AfZ0QJk5/BABLZVtfC0t+hF6QV\n"
			+ "MBMxETAPBgNVBAMMCENoYW5nZU1lggkAzTZFlIKEJUowDAYDVR0TBAUwAwEB/zAL\n"
			+ "BgNVHQ8EBAMCAQYwDQYJKoZIhvcNAQELBQADggEBAFuwrnxVqTXF04OqOVf6SYiq\n"
			+ "azXRKx6Ux+NPPhtD+xSrARbS7zbLIfYo0XaCKnRQ9Bmd1BC9XjL0YlaGERY6tsF9\n"
			+ "LIlDc59392yDhl3+2QQlnXJwxeYsRPRutwEGCTjd43SQaean/ZBjBV5t7eo4QZfo\n"
			+ "nNTbH+SptREvFPy7nhixHIfGguytOX2cMRs+9R0r0jHv3YpzYF7MZReY3xajQj7L\n"
			+ "YMOtJMhwVCSr6R81haO9iO2jJlJBG2oxgERHUbPnpfRB3bkF2/kDOZAxRisye6ne\n"
			+ "zAgneW1aegSXltUm4/a3BtFGjiStVwegVnGjx5hZVm/kQZpsJWizB6w8Ipmqq7o=\n"
			+ "-----END CERTIFICATE-----\n" + "</ca>\n" + "<tls-auth>\n"
			+ "-----BEGIN OpenVPN Static key V1-----\n"
			+ "TLS_AUTH_STATIC_KEY_PLACEHOLDER\n"
			+ "-----END OpenVPN Static key V1-----\n" + "</tls-auth>";

}
