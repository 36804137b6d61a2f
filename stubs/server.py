# Stand-in for the app's backend: Python standard library only, data in memory, on 127.0.0.1:8080.
# python3 stubs/server.py ADMIN_EMAIL ADMIN_PASSWORD creates that admin account and serves the API.
import datetime, io, json, re, secrets, subprocess, sys, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit
from xml.sax.saxutils import escape

ADMIN = sys.argv[1]
users = {ADMIN: dict(password=sys.argv[2], isAdmin=True, adminEmail=None, jobs={})}
tokens, invites = {}, {}  # token -> email; invite code -> the admin who made it
JOB_LINE = re.compile(r'^\s*(\d+)\s+(\d+\.?\d*)\s+(\d+\.?\d*)\s*$', re.M)
OOXML = 'http://schemas.openxmlformats.org/'
REL = OOXML + 'officeDocument/2006/relationships'
MAIN = OOXML + 'spreadsheetml/2006/main'


class Fail(Exception):
    pass


def session(email):
    token = secrets.token_hex(16)
    tokens[token] = email
    return dict(token=token, email=email, isAdmin=users[email]['isAdmin'], adminEmail=users[email]['adminEmail'])


def check_length(password):
    if len(password) < 8:
        raise Fail(400, 'Password must be at least 8 characters')


def xlsx(rows):
    cell = lambda v: '<c><v>%s</v></c>' % v if isinstance(v, float) else '<c t="inlineStr"><is><t>%s</t></is></c>' % escape(v)
    links = lambda kind, target: ('<Relationships xmlns="%spackage/2006/relationships"><Relationship Id="r1" '
                                  'Type="%s/%s" Target="%s"/></Relationships>' % (OOXML, REL, kind, target))
    part = '<Override PartName="/xl/%s.xml" ContentType="application/vnd.openxmlformats-officedocument.spreadsheetml.%s+xml"/>'
    out = io.BytesIO()
    with zipfile.ZipFile(out, 'w') as z:
        z.writestr('[Content_Types].xml', '<Types xmlns="%spackage/2006/content-types"><Default Extension="rels" ContentType='
                   '"application/vnd.openxmlformats-package.relationships+xml"/>%s%s</Types>'
                   % (OOXML, part % ('workbook', 'sheet.main'), part % ('sheet', 'worksheet')))
        z.writestr('_rels/.rels', links('officeDocument', 'xl/workbook.xml'))
        z.writestr('xl/_rels/workbook.xml.rels', links('worksheet', 'sheet.xml'))
        z.writestr('xl/workbook.xml', '<workbook xmlns="%s" xmlns:r="%s"><sheets><sheet name="Report" sheetId="1" '
                   'r:id="r1"/></sheets></workbook>' % (MAIN, REL))
        z.writestr('xl/sheet.xml', '<worksheet xmlns="%s"><sheetData>%s</sheetData></worksheet>'
                   % (MAIN, ''.join('<row>%s</row>' % ''.join(map(cell, row)) for row in rows)))
    return out.getvalue()


def answer(call, body, query, token):
    data = json.loads(body) if body and call != 'POST uploads' else {}
    if call == 'POST auth/login':
        if users.get(data['email'], {}).get('password') != data['password']:
            raise Fail(401, 'Invalid email or password')
        return session(data['email'])
    if call == 'POST auth/register':
        if data['inviteCode'] not in invites:
            raise Fail(400, 'Invalid invite code')
        if data['email'] in users:
            raise Fail(409, 'Email already registered')
        check_length(data['password'])
        users[data['email']] = dict(password=data['password'], isAdmin=False, adminEmail=invites.pop(data['inviteCode']), jobs={})
        return session(data['email'])
    if call == 'POST auth/forgot-password':
        if data['email'] not in users:
            raise Fail(404, 'No account with this email')
        print('Reset link for', data['email'], 'http://localhost:8080/reset?token=' + secrets.token_hex(16), flush=True)
        return {}
    if token not in tokens:
        raise Fail(401, 'Session expired')
    user = users[email := tokens[token]]
    if call == 'GET me':
        return dict(email=email, isAdmin=user['isAdmin'], adminEmail=user['adminEmail'], supportEmail=ADMIN)
    if call == 'POST me/password':
        if data['currentPassword'] != user['password']:
            raise Fail(400, 'Invalid current password')
        check_length(data['newPassword'])
        user['password'] = data['newPassword']
        return {}
    if call == 'POST invites':
        if not user['isAdmin']:
            raise Fail(403, 'Admins only')
        invites[code := secrets.token_urlsafe(12)] = email
        return dict(url='http://localhost:8080/register?invite=' + code)
    if call == 'POST uploads':
        text = subprocess.run(['tesseract', 'stdin', 'stdout'], input=body, capture_output=True).stdout.decode()
        today = datetime.datetime.now(datetime.timezone.utc).date().isoformat()
        found = []
        for number, total, tip in JOB_LINE.findall(text):
            user['jobs'].setdefault(number, (today, float(total), float(tip)))
            found += [] if number in found else [number]
        return dict(jobNumbers=found)
    jobs = [(number, *job) for number, job in user['jobs'].items() if query.get('start', '') <= job[0] <= query.get('end', '~')]
    total_sum, tip_sum = sum(job[2] for job in jobs), sum(job[3] for job in jobs)
    if call == 'GET report':
        return dict(count=len(jobs), total=total_sum / len(jobs) if jobs else 0, totalSum=total_sum, tipSum=tip_sum,
                    withoutTipSum=total_sum - tip_sum, jobs=[job[0] for job in jobs])
    if call == 'GET report.xlsx':
        return xlsx([('Job number', 'Date', 'Total', 'Tip')] + jobs)
    raise Fail(404, 'Not found')


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        try:
            code, out = 200, answer(self.command + ' ' + url.path.strip('/'), body, dict(parse_qsl(url.query)),
                                    self.headers.get('Authorization', '').removeprefix('Bearer '))
        except Fail as fail:
            code, out = fail.args[0], dict(error=fail.args[1])
        self.send_response(code)
        self.end_headers()
        self.wfile.write(out if isinstance(out, bytes) else json.dumps(out).encode())

    do_POST = do_GET


ThreadingHTTPServer(('127.0.0.1', 8080), Handler).serve_forever()
