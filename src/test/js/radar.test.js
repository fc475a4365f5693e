// Runs radar.html's script on stand-ins for the document and Native.
const test = require('node:test');
const assert = require('node:assert');
const script = require('fs').readFileSync(__dirname + '/../../main/assets/radar.html', 'utf8')
  .split(/<\/?script>/)[1];

function open(reply) {
  const map = {}, time = {}, prefs = {}, said = [];
  const page = require('vm').createContext({innerWidth: 1024, innerHeight: 1024, said, map,
    document: {getElementById: (id) => id == 'map' ? map : time}, setInterval: (f) => f,
    clearInterval() {}, Native: {get: (u) => (said.push(u), reply), getPref: (k) => prefs[k],
      setPref: (k, v) => prefs[k] = v, setPlaying: (p) => said.push(p), toast: (m) => said.push(m)}});
  require('vm').runInContext(script, page);
  page.at = () => time.textContent + ' ' + map.innerHTML.match(/\d+\/\d+\/\d+\.png/);
  return page;
}

test('shows the newest frame or toasts a failure; words pan, zoom, go home, step and play', () => {
  const p = open(JSON.stringify(['20261216000000', '20261216000500', '20261216001000']
    .map((t) => ({basetime: t, validtime: t}))));
  assert.strictEqual(p.at(), '2026-12-16 09:10 JST 5/26/10.png');
  assert.ok(p.map.innerHTML.includes('nowc/20261216001000/none/20261216001000/surf/hrpns/5/28/12'));
  for (const step of ['right 5/27/10', 'down 5/27/11', 'left 5/26/11', 'up 5/26/10', 'zoomout 5/26/10',
    'zoomin 6/54/23', 'sethome 6/54/23', 'zoomin 7/110/48', 'unknown 7/110/48', 'home 6/54/23', 'next 09:10',
    'prev 09:05', 'prev 09:00', 'prev 09:00', 'latest 09:10', 'play 09:10', 'timer 09:00', 'play 09:00']) {
    const [word, at] = step.split(' ');
    word == 'timer' ? p.timer() : p.app.cmd(word);
    assert.ok(p.at().includes(at), word);
  }
  for (let i = 0; i < 5; i++) p.app.cmd('zoomin');
  assert.match(p.at(), / 10\//);
  assert.deepStrictEqual(p.said.slice(1), ['ホーム登録完了', true, false]);
  assert.match(p.said[0], /nowc\/targetTimes_N1.json$/);
  const failed = open('');
  assert.deepStrictEqual(failed.said.slice(1), ['レーダー取得失敗']);
  assert.doesNotMatch(failed.map.innerHTML, /jma/);
});
