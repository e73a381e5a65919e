Text named by Content-Disposition.
