<!DOCTYPE HTML>
<html>
<head>
    <meta charset="UTF-8">
    <title>Theme {themeName}</title>
    <!-- the page the theme's images are sliced from: every styled component, in the theme's CSS -->
    <link rel="stylesheet" href="{themeName}.css">
    <script src="../../../{frameworkPath}/ext.js"></script>
</head>
<body>
</body>
</html>
