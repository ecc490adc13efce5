"""A small stand-in for Firebase Cloud Messaging and Google's OAuth token server, for tests and local runs.

On one loopback port it serves plain HTTP and is an HTTPS proxy: a CONNECT is answered with 200 and the
tunnel is served with TLS as fcm.googleapis.com (self-signed). At start it writes into stubs/.fcm/ the
certificate, a PKCS12 truststore holding it (password changeit) and a service-account JSON with a fresh
RSA key whose token_uri is this server's /token.
"""
import base64, http.server, json, os, re, secrets, socketserver, ssl, subprocess, sys

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 9199
HOST = "fcm.googleapis.com"
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), ".fcm")
CERT, KEY, TRUST = (os.path.join(OUT, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
EMAIL = "webpush@demo-project.iam.gserviceaccount.com"
tokens, groups, sent = set(), {}, []


def setup():
	os.makedirs(OUT, exist_ok=True)
	for f in (CERT, KEY, TRUST):
		if os.path.exists(f):
			os.remove(f)
	subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30", "-keyout", KEY,
		"-out", CERT, "-subj", "/CN=" + HOST, "-addext", "subjectAltName=DNS:" + HOST], check=True, capture_output=True)
	subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "fcm", "-file", CERT, "-keystore", TRUST,
		"-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
	account_key = subprocess.run(["openssl", "genpkey", "-algorithm", "RSA", "-pkeyopt", "rsa_keygen_bits:2048"],
		check=True, capture_output=True, text=True).stdout
	with open(os.path.join(OUT, "service-account.json"), "w") as f:
		json.dump({"type": "service_account", "project_id": "demo-project", "private_key_id": secrets.token_hex(20),
			"private_key": account_key, "client_email": EMAIL, "client_id": "1",
			"token_uri": "http://127.0.0.1:%d/token" % PORT}, f)


class Handler(http.server.BaseHTTPRequestHandler):
	protocol_version = "HTTP/1.1"

	def reply(self, status, body):
		data = json.dumps(body).encode()
		self.send_response(status)
		self.send_header("Content-Type", "application/json")
		self.send_header("Content-Length", str(len(data)))
		self.end_headers()
		self.wfile.write(data)

	def do_CONNECT(self):
		self.send_response(200)
		self.end_headers()
		context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
		context.load_cert_chain(CERT, KEY)
		Handler(context.wrap_socket(self.connection, server_side=True), self.client_address, self.server)
		self.close_connection = True

	def read_body(self):
		if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
			return self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
		body = b""
		while size := int(self.rfile.readline().split(b";")[0], 16):
			body += self.rfile.read(size)
			self.rfile.readline()
		self.rfile.readline()
		return body.decode()

	def do_POST(self):
		body = self.read_body()
		auth = self.headers.get("Authorization", "")
		if self.path == "/token":
			form = dict(p.split("=", 1) for p in body.split("&") if "=" in p)
			parts = form.get("assertion", "").split(".")
			claims = json.loads(base64.urlsafe_b64decode(parts[1] + "==")) if len(parts) == 3 else {}
			if claims.get("iss") != EMAIL:
				return self.reply(400, {"error": "invalid_grant"})
			token = secrets.token_urlsafe(24)
			tokens.add(token)
			return self.reply(200, {"access_token": token, "expires_in": 3600, "token_type": "Bearer"})
		send = re.fullmatch(r"/v1/projects/([^/]+)/messages:send", self.path)
		if send:
			if not auth.startswith("Bearer ") or auth[len("Bearer "):] not in tokens:
				return self.reply(401, {"error": "unauthenticated"})
			message = json.loads(body).get("message")
			if not message:
				return self.reply(400, {"error": "no message"})
			sent.append(message)
			print("message sent:", json.dumps(message, ensure_ascii=False), flush=True)
			return self.reply(200, {"name": "projects/%s/messages/%d" % (send.group(1), len(sent))})
		if self.path == "/fcm/notification":
			if not auth.startswith("key=") or not self.headers.get("project_id"):
				return self.reply(401, {"error": "Unauthorized"})
			group = json.loads(body)
			key, ids = group.get("notification_key"), group.get("registration_ids")
			if group.get("operation") != "add" or not key or not ids or not isinstance(ids, list):
				return self.reply(400, {"error": "InvalidRequest"})
			groups.setdefault(key, set()).update(ids)
			print("added to group %s: %s" % (key, ids), flush=True)
			return self.reply(200, {"notification_key": key})
		self.reply(404, {"error": "not found"})


class Server(socketserver.ThreadingMixIn, http.server.HTTPServer):
	daemon_threads = True


if __name__ == "__main__":
	setup()
	print("FCM stand-in on 127.0.0.1:%d" % PORT, flush=True)
	Server(("127.0.0.1", PORT), Handler).serve_forever()
