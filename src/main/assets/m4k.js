// m4k: the page's side of the app. m4k.signal(event) hands app signals ({type, ...}) to the
// listeners added with m4k.on; each bridge method is a call answered by a promise.
(function () {
  if (window.m4k) return;
  var calls = {};
  var nextId = 0;
  var listeners = [];
  var m4k = {
    call: function (method, args) {
      return new Promise(function (resolve, reject) {
        var id = String(++nextId);
        calls[id] = { resolve: resolve, reject: reject };
        _m4k.call(id, method, JSON.stringify(args || {}));
      });
    },
    _answer: function (id, error, result) {
      var call = calls[id];
      if (!call) return;
      delete calls[id];
      if (error !== null) call.reject(new Error(error));
      else call.resolve(result);
    },
    on: function (listener) {
      listeners.push(listener);
    },
    off: function (listener) {
      listeners = listeners.filter(function (l) { return l !== listener; });
    },
    signal: function (event) {
      listeners.slice().forEach(function (listener) {
        try { listener(event); } catch (e) { console.error('m4k listener', e); }
      });
    }
  };
  [
    'data', 'get', 'set', 'merge', 'replace', 'clear', 'save', 'load',
    'fileInfo', 'mkdir', 'ls', 'cp', 'mv', 'rm', 'read', 'write', 'copyAssets', 'download',
    'zip', 'unzip', 'sh', 'su', 'info', 'restart', 'exit', 'reboot', 'reload', 'showConfig',
    'showMessage', 'log', 'installedPackages', 'packageInfo', 'startIntent', 'installApk',
    'pdfToImages', 'resize', 'openAutoStart'
  ].forEach(function (method) {
    m4k[method] = function (args) { return m4k.call(method, args); };
  });
  window.m4k = m4k;
})();
