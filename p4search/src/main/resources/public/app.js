// P4 Search web page: logs in, runs a DSL search and lists the hits with their thumbnails.
const API = '/api/v1.4';
let token = null;   // JWT access token (Bearer)
let nonce = null;   // X-Nonce-Token, when the service requires it

const $ = (id) => document.getElementById(id);

function show(text, error) {
  $('message').textContent = text;
  $('message').className = error ? 'error' : 'muted';
}

// Call the REST API; returns the response, or throws with the service's message.
async function call(method, path, body) {
  const headers = {};
  if (token) headers['Authorization'] = 'Bearer ' + token;
  if (nonce) headers['X-Nonce-Token'] = nonce;
  if (body !== undefined) headers['Content-Type'] = 'application/json';
  const res = await fetch(API + path, {
    method, headers, credentials: 'same-origin',
    body: body === undefined ? undefined : JSON.stringify(body)
  });
  nonce = res.headers.get('X-Nonce-Token') || nonce;
  if (!res.ok) {
    let msg = res.status + ' ' + res.statusText;
    try { msg = (await res.json()).status.message || msg; } catch (e) { /* not JSON */ }
    if (res.status === 401) logout();
    throw new Error(msg);
  }
  return res;
}

// Answers are JSON; a search answer may arrive as a JSON string holding the JSON.
async function json(res) {
  const data = await res.json();
  return typeof data === 'string' ? JSON.parse(data) : data;
}

function logout() {
  token = null;
  nonce = null;
  $('search').hidden = true;
  $('login').hidden = false;
  $('results').replaceChildren();
}

$('login').addEventListener('submit', async (e) => {
  e.preventDefault();
  try {
    const res = await call('POST', '/login', { user: $('user').value, passwd: $('passwd').value });
    token = (await json(res)).data.accessToken;
    $('passwd').value = '';
    $('login').hidden = true;
    $('search').hidden = false;
    show('Logged in as ' + $('user').value);
    const dsl = await json(await call('GET', '/dsl/config/default-dsl-query'));
    if (!$('query').value) $('query').value = dsl.data || '';
  } catch (err) {
    show('Login failed: ' + err.message, true);
  }
});

$('logout').addEventListener('click', async () => {
  try { await call('POST', '/logout'); } catch (e) { /* already logged out */ }
  logout();
  show('Logged out');
});

$('search').addEventListener('submit', async (e) => {
  e.preventDefault();
  $('results').replaceChildren();
  try {
    const res = await call('GET', '/search/dsl?size=50&search=' + encodeURIComponent($('query').value));
    const hits = (await json(res)).hits;
    show(hits.total.value + ' result(s)');
    hits.hits.forEach((hit) => $('results').append(item(hit._source || {})));
  } catch (err) {
    show('Search failed: ' + err.message, true);
  }
});

// One result line: thumbnail (if the revision has one), name and details.
function item(src) {
  const li = document.createElement('li');
  const text = document.createElement('div');
  const title = src.type === 'change' ? 'Change ' + src.change : src.depotFile + (src.rev ? '#' + src.rev : '');
  const date = src.date ? new Date(src.date).toLocaleString() : '';
  text.innerHTML = '<strong></strong><br><span class="muted"></span>';
  text.querySelector('strong').textContent = title || src.user || '';
  text.querySelector('span').textContent = [src.type, src.user, date, src.description].filter(Boolean).join(' · ');
  if (src.depotFile && src.rev) {
    const img = document.createElement('img');
    img.alt = '';
    li.append(img);
    thumb(img, src.depotFile + '#' + src.rev);
  }
  li.append(text);
  return li;
}

// Thumbnails need the Bearer header, so fetch them and show them as blob URLs.
async function thumb(img, depotFile) {
  try {
    const res = await call('POST', '/view/thumb', { depotFile });
    img.src = URL.createObjectURL(await res.blob());
  } catch (e) {
    img.remove(); // no thumbnail for this revision
  }
}
