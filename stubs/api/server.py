"""Stand-in for the vendor's document-recognition / authentication HTTPS API.

For tests and the example app only: it is NOT the real service. It answers on
127.0.0.1 for api.vendor.example and api.renledor.ai with the self-signed
certificate next to this file (cert.pem / key.pem, trusted by truststore.p12).
Every answer is worked out from the request: the account comes from
account.json, the known documents from documents.json, and a picture is
"recognised" when its mean colour is close to one of the side pictures.

    /usr/bin/python3 stubs/api/server.py [--port N]    (default port 443)
"""
import argparse, base64, binascii, io, json, math, os, secrets, ssl, threading, time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from PIL import Image, ImageFilter, ImageStat

HERE = os.path.dirname(os.path.abspath(__file__))
FLAT_STDDEV = 8.0   # every channel below this: the picture is one flat colour
TOLERANCE = 40.0    # largest RGB distance between mean colours that still matches
INFO = {"1000": "Document recognised", "1003": "No document found in the image",
        "1006": "Document not recognised", "1007": "Document side recognised"}


def load(name):
    with open(os.path.join(HERE, name)) as f:
        return json.load(f)


ACCOUNT = load("account.json")
DOCUMENTS = load("documents.json")["documents"]
SIDES = []  # (mean colour, document, side index)
for doc in DOCUMENTS:
    for i, name in enumerate(doc["sides"]):
        with Image.open(os.path.join(HERE, name)) as im:
            SIDES.append((ImageStat.Stat(im.convert("RGB")).mean, doc, i))
ACCESS, REFRESH, LOCK = set(), set(), threading.Lock()


class BadRequest(Exception):
    pass


def decode_b64_image(text):
    """A base64 picture (PNG, JPEG, ...) as a small RGB image, or BadRequest."""
    if not isinstance(text, str) or not text:
        raise BadRequest("image missing")
    try:
        raw = base64.b64decode(text)
        with Image.open(io.BytesIO(raw)) as im:
            im = im.convert("RGB")
    except (ValueError, OSError, binascii.Error):
        raise BadRequest("image is not a decodable base64 picture")
    im.thumbnail((640, 640))
    return im


def recognise(im):
    """'flat', or the (document, side index) whose colour matches, or None."""
    stat = ImageStat.Stat(im)
    if max(stat.stddev) < FLAT_STDDEV:
        return "flat"
    dist, doc, side = min((math.dist(stat.mean, m), d, i) for m, d, i in SIDES)
    return (doc, side) if dist < TOLERANCE else None


def sharpness(im):
    lap = im.convert("L").filter(ImageFilter.Kernel((3, 3), [0, 1, 0, 1, -4, 1, 0, 1, 0], 1, 128))
    return round(ImageStat.Stat(lap).var[0], 3)


def field(doc, key):
    return {"recommendedValue": doc[key]}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, status, body, ctype="application/json"):
        data = (json.dumps(body) if ctype == "application/json" else body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.reply(404, {"error": "not found"})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        route = {"/ks/authenticate": self.authenticate, "/ks/authenticate/refresh": self.refresh,
                 "/ss/validation/": self.validation, "/ss/extraction/": self.extraction,
                 "/mu/decode/": self.decode}.get(self.path.split("?")[0])
        if route is None:
            return self.reply(404, {"error": "not found"})
        if self.path.startswith("/ss/"):
            with LOCK:
                ok = self.headers.get("Authorization") in ACCESS
            if not ok:
                return self.reply(401, {"error": "invalid or missing access token"})
        try:
            body = json.loads(raw or b"null")
            if not isinstance(body, dict):
                raise BadRequest("body must be a JSON object")
            route(body)
        except (ValueError, TypeError, AttributeError, BadRequest) as e:
            self.reply(400, {"error": str(e)})

    def authenticate(self, body):
        if body.get("user_key") != ACCOUNT["user_key"] or body.get("sub_client") != ACCOUNT["sub_client"]:
            return self.reply(401, {"error": "invalid user key"})
        access, refresh = secrets.token_urlsafe(32), secrets.token_urlsafe(32)
        with LOCK:
            ACCESS.add(access)
            REFRESH.add(refresh)
        self.reply(200, {"access_token": access, "refresh_token": refresh})

    def refresh(self, body):
        with LOCK:
            if body.get("refresh_token") not in REFRESH:
                return self.reply(401, {"error": "invalid refresh token"})
            access = secrets.token_urlsafe(32)
            ACCESS.add(access)
        self.reply(200, {"access_token": access})

    def validation(self, body):
        started = time.monotonic()
        images = (body.get("DataFields") or {}).get("Images")
        if not isinstance(images, list) or not images:
            raise BadRequest("DataFields.Images missing")
        im = decode_b64_image(images[0])
        found = recognise(im)
        doc, side, code = None, 0, "1003" if found == "flat" else "1006"
        if isinstance(found, tuple):
            doc, side = found
            code = "1000" if len(doc["sides"]) == 1 else "1007"
        w, h = im.size
        self.reply(200, {
            "TransactionID": secrets.token_hex(16), "UploadedAt": datetime.now(timezone.utc).isoformat(),
            "ProductName": "stub document validation", "Method": "validation", "Errors": [], "Warnings": [],
            "Validated": doc is not None, "Status": 200, "InfoCode": code, "Info": INFO[code],
            "DetectedBlurValue": sharpness(im), "Country": doc and doc["nationality"],
            "Side": ["FRONT", "BACK"][side] if code == "1007" else None, "Series": None,
            "DocType": doc and ("passport" if len(doc["sides"]) == 1 else "idcard"), "Index": side,
            "AnalysisTime": round(time.monotonic() - started, 4), "OS": body.get("OS"),
            "Browser": body.get("Browser"), "Device": body.get("Device"),
            "Keypoints": [[0.0, 0.0], [float(w), 0.0], [float(w), float(h)], [0.0, float(h)]] if doc else []})

    def extraction(self, body):
        fields = body.get("DataFields") or {}
        front = recognise(decode_b64_image(fields.get("FrontImage")))
        if not isinstance(front, tuple):
            return self.reply(422, {"error": "front image: document not recognised"})
        doc, side = front
        back_text = fields.get("BackImage") or ""
        if len(doc["sides"]) == 1:
            if back_text:
                return self.reply(422, {"error": "one-sided document: BackImage must be empty"})
        elif not back_text:
            return self.reply(422, {"error": "two-sided document: BackImage missing"})
        elif recognise(decode_b64_image(back_text)) != (doc, 1 - side):
            return self.reply(422, {"error": "back image: does not match the other side"})
        self.reply(200, {"data": {
            "documentNumber": field(doc, "document_number"), "birthDate": field(doc, "birth_date"),
            "expiryDate": field(doc, "expiry_date"), "surname": field(doc, "surname"),
            "givenNames": field(doc, "given_names"), "nationality": field(doc, "nationality")}})

    def decode(self, body):
        try:
            raw = bytes.fromhex("".join(str(body.get("image") or "").split()))
            with Image.open(io.BytesIO(raw)) as im:
                im.load()
                if im.mode not in ("1", "L", "LA", "I;16", "RGB", "RGBA"):
                    im = im.convert("RGBA" if "A" in im.getbands() else "RGB")
                out = io.BytesIO()
                im.save(out, "PNG")
        except (ValueError, OSError):
            raise BadRequest("image is not hex of a decodable picture")
        self.reply(200, base64.b64encode(out.getvalue()).decode(), "text/plain")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=443)
    port = parser.parse_args().port
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    # The TLS handshake runs in the request thread, on first read.
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print(f"stub API ready on https://127.0.0.1:{port} (api.vendor.example, api.renledor.ai)", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
