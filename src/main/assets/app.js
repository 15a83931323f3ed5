'use strict';
// Talks to the launcher's Bridge over one WebSocket: pair with the code, then show and edit.
const $ = (id) => document.getElementById(id);
let ws = null, items = [], cfg = null, cols = 4, rows = 7, selected = null, dir = '';
let nextReq = 1;
const pending = {};

$('pair').onsubmit = (e) => {
  e.preventDefault();
  $('status').textContent = 'Connecting...';
  if (ws) ws.close();
  const sock = ws = new WebSocket('ws://' + location.host + '/');
  sock.onopen = () => send({ type: 'hello', token: $('code').value });
  sock.onmessage = (e) => onMessage(JSON.parse(e.data));
  sock.onclose = () => {
    if (sock !== ws) return;
    $('app').hidden = true;
    $('pair').hidden = false;
    if ($('status').textContent === 'Connecting...' || $('status').textContent === '') {
      $('status').textContent = 'Disconnected.';
    }
  };
};

function send(msg) { ws.send(JSON.stringify(msg)); }

function onMessage(m) {
  if (m.type.startsWith('fs.')) {
    const p = pending[m.req];
    delete pending[m.req];
    if (p) (m.type === 'fs.error' ? p.reject : p.resolve)(m);
    return;
  }
  switch (m.type) {
    case 'welcome':
      $('status').textContent = '';
      $('pair').hidden = true;
      $('app').hidden = false;
      list('');
      break;
    case 'layout': cols = m.cols || 4; rows = m.rows || 7; render(); break;
    case 'items': items = m.items; render(); break;
    case 'config': cfg = m.config; render(); break;
    case 'error': $('status').textContent = m.message; break;
  }
}

// ---- Desktop and programs ----

const item = (id) => items.find((it) => it.id === id);
const labelOf = (it) => (cfg && cfg.labels[it.id]) || it.label;
const iconOf = (it) => 'data:image/png;base64,' + ((cfg && cfg.icons[it.id]) || it.icon);
const setConfig = (part) => send({ type: 'setConfig', config: part });

function iconEl(it) {
  const d = document.createElement('div');
  d.className = 'icon' + (it.id === selected ? ' sel' : '');
  d.draggable = true;
  d.innerHTML = '<img alt=""><div></div>';
  d.querySelector('img').src = iconOf(it);
  d.querySelector('div').textContent = labelOf(it);
  d.ondragstart = (e) => e.dataTransfer.setData('text/plain', it.id);
  d.onclick = () => { selected = it.id; render(); };
  d.ondblclick = () => send({ type: 'launch', id: it.id });
  return d;
}

function dropTarget(el, onDrop) {
  el.ondragover = (e) => e.preventDefault();
  el.ondrop = (e) => { e.preventDefault(); onDrop(e.dataTransfer.getData('text/plain')); };
}

function render() {
  if (!cfg) return;
  const t = cfg.theme;
  const desk = $('desktop');
  desk.style.background = t.wallpaper;
  desk.style.color = t.label;
  desk.style.gridTemplateColumns = 'repeat(' + cols + ', 1fr)';
  desk.innerHTML = '';
  for (let r = 0; r < rows; r++) {
    for (let c = 0; c < cols; c++) {
      const cell = document.createElement('div');
      cell.className = 'cell';
      cell.style.gridColumn = c + 1;
      cell.style.gridRow = r + 1;
      const slot = cfg.desktop.find((s) => s.col === c && s.row === r);
      const it = slot && item(slot.id);
      if (it) cell.appendChild(iconEl(it));
      dropTarget(cell, (id) => move(id, c, r));
      desk.appendChild(cell);
    }
  }
  const progs = $('programs');
  progs.innerHTML = '';
  items.forEach((it) => progs.appendChild(iconEl(it)));
  dropTarget(progs, (id) => {
    const it = item(id);
    if (it && it.kind === 'app') setConfig({ desktop: cfg.desktop.filter((s) => s.id !== id) });
  });

  const sel = selected && item(selected);
  $('selected').hidden = !sel;
  if (sel) {
    $('selName').textContent = labelOf(sel);
    if (document.activeElement !== $('label')) $('label').value = cfg.labels[sel.id] || '';
    $('label').placeholder = sel.label;
  }

  const box = $('colours');
  if (!box.childElementCount) {
    for (const [key, name] of [['wallpaper', 'Wallpaper'], ['label', 'Icon text'],
      ['titleStart', 'Title bar'], ['titleEnd', 'Title bar fade'], ['highlight', 'Selection']]) {
      const l = document.createElement('label');
      l.innerHTML = name + ' <input type="color" data-key="' + key + '">';
      l.querySelector('input').onchange = (e) => setConfig({ theme: Object.assign({}, cfg.theme, { [key]: e.target.value }) });
      box.appendChild(l);
    }
  }
  box.querySelectorAll('input').forEach((i) => { i.value = t[i.dataset.key].toLowerCase(); });
}

// Drop onto a cell: an icon already there swaps into the dragged icon's old place.
function move(id, col, row) {
  if (!item(id)) return;
  const old = cfg.desktop.find((s) => s.id === id) || { col: -1, row: -1 };
  const desktop = cfg.desktop.map((s) => {
    if (s.id === id) return { id, col, row };
    if (s.col === col && s.row === row) return { id: s.id, col: old.col, row: old.row };
    return s;
  });
  if (!desktop.some((s) => s.id === id)) desktop.push({ id, col, row });
  setConfig({ desktop });
}

$('open').onclick = () => send({ type: 'launch', id: selected });
$('rename').onclick = () => {
  const labels = Object.assign({}, cfg.labels);
  const text = $('label').value.trim();
  if (text) labels[selected] = text; else delete labels[selected];
  setConfig({ labels });
};
$('resetIcon').onclick = () => {
  const icons = Object.assign({}, cfg.icons);
  delete icons[selected];
  setConfig({ icons });
};
// Any picture becomes a 32x32 PNG, small enough for the phone to accept.
$('icon').onchange = (e) => {
  const f = e.target.files[0];
  if (!f) return;
  const img = new Image();
  img.onload = () => {
    const c = document.createElement('canvas');
    c.width = c.height = 32;
    c.getContext('2d').drawImage(img, 0, 0, 32, 32);
    URL.revokeObjectURL(img.src);
    const icons = Object.assign({}, cfg.icons, { [selected]: c.toDataURL('image/png').split(',')[1] });
    setConfig({ icons });
    e.target.value = '';
  };
  img.src = URL.createObjectURL(f);
};

// ---- Files ----

function fs(msg) {
  msg.req = nextReq++;
  return new Promise((resolve, reject) => {
    pending[msg.req] = { resolve, reject };
    send(msg);
  });
}

const join = (name) => (dir ? dir + '/' + name : name);
const failed = (m) => alert(m.message);

function list(path) {
  fs({ type: 'fs.list', path }).then((m) => {
    dir = m.path;
    $('path').textContent = 'C:\\' + dir.replace(/\//g, '\\');
    const table = $('files');
    table.innerHTML = '';
    for (const e of m.entries) {
      const tr = table.insertRow();
      const a = document.createElement('a');
      a.textContent = e.dir ? '[' + e.name + ']' : e.name;
      a.onclick = () => (e.dir ? list(join(e.name)) : download(join(e.name), e.name));
      tr.insertCell().appendChild(a);
      tr.insertCell().textContent = e.dir ? '' : e.size + ' bytes';
      tr.insertCell().textContent = new Date(e.mtime).toLocaleString();
      const del = document.createElement('button');
      del.textContent = 'Delete';
      del.onclick = () => {
        if (confirm('Move ' + e.name + ' to the phone\'s Recycle Bin?')) {
          fs({ type: 'fs.delete', path: join(e.name) }).then(() => list(dir), failed);
        }
      };
      tr.insertCell().appendChild(del);
    }
  }, (m) => { $('path').textContent = m.message; });
}

async function download(path, name) {
  const parts = [];
  try {
    for (let offset = 0; ;) {
      const m = await fs({ type: 'fs.read', path, offset });
      const bin = atob(m.data);
      const bytes = new Uint8Array(bin.length);
      for (let i = 0; i < bin.length; i++) bytes[i] = bin.charCodeAt(i);
      parts.push(bytes);
      offset += bytes.length;
      if (m.eof) break;
    }
  } catch (m) { return failed(m); }
  const a = document.createElement('a');
  a.href = URL.createObjectURL(new Blob(parts));
  a.download = name;
  a.click();
  URL.revokeObjectURL(a.href);
}

const CHUNK = 256 * 1024;

async function upload(file) {
  const path = join(file.name);
  try {
    for (let offset = 0; ;) {
      const bytes = new Uint8Array(await file.slice(offset, offset + CHUNK).arrayBuffer());
      let bin = '';
      for (let i = 0; i < bytes.length; i += 0x8000) bin += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
      const last = offset + bytes.length >= file.size;
      const m = await fs({ type: 'fs.write', path, offset, data: btoa(bin), last });
      offset = m.offset;
      if (last) break;
    }
  } catch (m) { failed(m); }
}

$('up').onclick = () => list(dir.split('/').slice(0, -1).join('/'));
$('mkdir').onclick = () => {
  const name = prompt('Name of the new folder:', 'New Folder');
  if (name) fs({ type: 'fs.mkdir', path: join(name) }).then(() => list(dir), failed);
};
$('upload').onchange = async (e) => {
  for (const f of e.target.files) await upload(f);
  e.target.value = '';
  list(dir);
};
